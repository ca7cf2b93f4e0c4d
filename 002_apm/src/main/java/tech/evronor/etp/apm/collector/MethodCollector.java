package tech.evronor.etp.apm.collector;

/**
 * 请求方式收集器.
 *
 */
@FunctionalInterface
public interface MethodCollector {

    /**
     * 收集HTTP请求方式工具
     *
     * @return HTTP请求方式
     */
    String method();

}
