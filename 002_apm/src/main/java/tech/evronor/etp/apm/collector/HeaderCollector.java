package tech.evronor.etp.apm.collector;

import java.util.Map;

/**
 * 请求头收集器.
 *
 */
@FunctionalInterface
public interface HeaderCollector {

    /**
     * 返回请求头
     *
     * @return HTTP请求头
     */
    Map<String, Object> headers();

}
