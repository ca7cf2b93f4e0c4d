package tech.evronor.etp.apm.collector;

import java.util.Map;

/**
 * 用户代理信息提供器
 *
 */
@FunctionalInterface
public interface UserAgentProvider {

    /**
     * 提供用户代理信息工具
     *
     * @return 用户代理相关的请求头
     * @see tech.evronor.etp.ua.UserAgents.Agent
     */
    Map<String, String> headers();

}
