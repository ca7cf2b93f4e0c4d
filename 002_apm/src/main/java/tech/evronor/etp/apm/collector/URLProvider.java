package tech.evronor.etp.apm.collector;

/**
 * URL地址提供器
 *
 */
@FunctionalInterface
public interface URLProvider {

    /**
     * 提供URL工具
     *
     * @return URL 地址
     */
    String provide();

}
