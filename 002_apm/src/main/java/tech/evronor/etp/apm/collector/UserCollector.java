package tech.evronor.etp.apm.collector;

/**
 * 用户身份标识收集器
 *
 */
@FunctionalInterface
public interface UserCollector {

    /**
     * 收集用户身份标识工具
     *
     * @return 用户身份标识
     */
    String collector();

}
