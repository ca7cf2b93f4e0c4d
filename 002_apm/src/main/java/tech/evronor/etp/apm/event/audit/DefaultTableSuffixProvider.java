/*
 * Formats the current time with the chosen policy's date pattern to give the audit table suffix,
 * so a new table starts with each period.
 */
package tech.evronor.etp.apm.event.audit;

import lombok.RequiredArgsConstructor;

import org.nutz.lang.Times;

/**
 * 按策略以当前日期作为表名后缀, 例如 MONTH 时为 202612.
 */
@RequiredArgsConstructor
public class DefaultTableSuffixProvider implements TableSuffixProvider {
    private final Policy policy;

    @Override
    public String tableSuffix() {
        return Times.format(policy.getPattern(), Times.now());
    }
}
