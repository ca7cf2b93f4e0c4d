/*
 * Empty marker interface without members, referenced purely as a type.
 */
package tech.evronor.etp.web.jsr380.group;

public interface Query {
}
