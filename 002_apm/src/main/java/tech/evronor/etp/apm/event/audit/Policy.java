/*
 * Lists the three split periods; each holds the date pattern that formats the audit table suffix.
 */
package tech.evronor.etp.apm.event.audit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 审计日志分表策略, pattern 是表名后缀的日期格式.
 */
@Getter
@AllArgsConstructor
public enum Policy {
    DAY("yyyyMMdd"),
    MONTH("yyyyMM"),
    YEAR("yyyy");

    private final String pattern;
}
