/*
 * Base listener for APMEvent: onApplicationEvent optionally fills user-agent fields on the log,
 * copies the trace id into the MDC and hands off to the three-argument handleAPMLog. That method's
 * default logs the class and method at debug level and then calls the abstract one-argument
 * handleAPMLog. Subclasses can override either stage.
 */
package tech.evronor.etp.apm.event;

import java.lang.reflect.Method;

import org.jboss.logging.MDC;
import org.nutz.log.Logs;
import org.springframework.context.ApplicationListener;
import org.springframework.lang.NonNull;

import tech.evronor.etp.Constants;
import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.ua.UserAgents;

/**
 * APM 事件监听器,
 * <pre><code>你可以这样向你的SpringBoot工程注入一个APMEventListener
 *    &#064;Bean
 *    public APMEventListener printLog() {
 *        return new DefaultLogAPMEventListener("application");
 *    }
 * </code></pre>
 * <p>
 * 你自己实现的`APMEventListener`可能要解决一些你自己的问题, 此处提供一部分的方向供参考.
 * <ol>
 * <li>你的写操作是否缺少`traceId`或者`user`去做数据来源追踪</li>
 * <li>你知不知道你的方法依赖的远程接口的耗时有多长</li>
 * <li>你知不知道这一接口的最慢的请求耗时多长, 最慢的请求是访问谁的最慢</li>
 * </ol>
 */
public abstract class APMEventListener implements ApplicationListener<APMEvent> {
    @Override
    public void onApplicationEvent(@NonNull APMEvent event) {
        APMLog log = event.getApmLog();
        // The parsed fields are written onto the APMLog object held by the event, so the change is
        // made on the shared log rather than on a copy.
        if (event.isParse()) {
            UserAgents.Agent agent = UserAgents.instance().parse(event.getUaHeaders());
            log.setUserAgent(agent.getUserAgent());
            log.setDevice(agent.getDevice());
            log.setOperatingSystem(agent.getOperatingSystem());
            log.setOperatingSystemVersion(agent.getOperatingSystemVersion());
            log.setBrower(agent.getBrower());
            log.setBrowerVersion(agent.getBrowerVersion());
        }
        // Uses the jboss-logging MDC, so the trace id is visible to logging on the thread that
        // handles the event.
        MDC.put(Constants.TRACE_ID, log.getTraceId());
        this.handleAPMLog(log, event.getClazz(), event.getMethod());
    }

    /**
     * 处理一次APM事件.
     *
     * @param log APM日志
     */
    public void handleAPMLog(APMLog log, @NonNull Class<?> clazz, @NonNull Method method) {
        Logs.get().debugf("clazz:%s,method:%s", clazz, method);
        handleAPMLog(log);
    }


    public abstract void handleAPMLog(APMLog log);

}
