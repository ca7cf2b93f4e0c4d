/*
 * Enum with two constants, FORM and BODY, and no further state.
 */
package tech.evronor.etp.web.xss;

public enum Type {
    FORM,
    BODY
}
