/*
 * Holds shared string constants: a configuration key prefix and a trace-id key.
 */
package tech.evronor.etp;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Constants {
    public static final String CONGIF_PREFIX = "etp.";

    public static final String TRACE_ID = "TRACE_ID";
}
