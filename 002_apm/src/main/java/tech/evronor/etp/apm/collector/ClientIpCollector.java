package tech.evronor.etp.apm.collector;

/**
 * 客户端IP收集器
 *
 */
@FunctionalInterface
public interface ClientIpCollector {

    /**
     * 收集客户端IP工具
     *
     * @return 客户端IP
     */
    String collector();

}
