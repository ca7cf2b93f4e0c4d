/*
 * Empty marker interface with no members; only the type itself matters.
 */
package tech.evronor.etp.web.jsr380.group;

public interface Delete {
}
