/*
 * Empty marker interface; only the type is used, never any members.
 */
package tech.evronor.etp.web.jsr380.group;

public interface Insert {
}
