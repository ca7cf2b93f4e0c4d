package tech.evronor.etp.apm.event.audit;

/**
 * 审计日志表名后缀提供器
 */
@FunctionalInterface
public interface TableSuffixProvider {

    /**
     * @return 表名后缀
     */
    String tableSuffix();

}
