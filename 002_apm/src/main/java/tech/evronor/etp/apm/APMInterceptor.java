/*
 * Wraps each intercepted method call: it reads request context from the injected collectors, times
 * the call with a stopwatch, records the return value or the exception, and in a finally block
 * publishes one APMEvent carrying an APMLog through Spring's event publisher. A recorded exception
 * is rethrown unchanged, so callers see the same outcome as without the interceptor. Headers,
 * client IP and URL are read before the target runs; the user is read after it returns.
 */
package tech.evronor.etp.apm;

import java.util.HashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.jspecify.annotations.NonNull;
import org.nutz.lang.Lang;
import org.nutz.lang.Stopwatch;
import org.nutz.lang.Times;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.slf4j.MDC;
import org.springframework.aop.support.AopUtils;
import org.springframework.context.ApplicationEventPublisher;

import tech.evronor.etp.Constants;
import tech.evronor.etp.apm.collector.ClientIpCollector;
import tech.evronor.etp.apm.collector.HeaderCollector;
import tech.evronor.etp.apm.collector.MethodCollector;
import tech.evronor.etp.apm.collector.URLProvider;
import tech.evronor.etp.apm.collector.UserAgentProvider;
import tech.evronor.etp.apm.collector.UserCollector;
import tech.evronor.etp.apm.event.APMEvent;

/**
 * Lombok builds the constructor from the eight final fields in declaration order; the non-final
 * logger is left out.
 */
@RequiredArgsConstructor
public class APMInterceptor implements MethodInterceptor {
    private final ApplicationEventPublisher applicationEventPublisher;
    /*
     * 用户身份标识收集器
     */
    private final UserCollector collector;
    /*
     * URL地址提供器
     */
    private final URLProvider urlProvider;
    /*
     * 用户代理信息提供器
     */
    private final UserAgentProvider userAgentProvider;
    /**
     * 请求头收集器.
     */
    private final HeaderCollector headerCollector;
    /**
     * 请求方式收集器
     */
    private final MethodCollector methodCollector;
    /**
     * 是否解析UserAgent.
     */
    private final boolean parseUserAgent;
    /**
     * 客户端IP收集器
     */
    private final ClientIpCollector clientIpCollector;

    Log logger = Logs.get();

    @SuppressWarnings("Duplicates")
    @Override
    public Object invoke(@NonNull MethodInvocation invocation) throws Throwable {
        Object[] args = invocation.getArguments();
        Object obj = null;
        long duration = 0;
        boolean exception = false;
        String message = null;
        String stack = null;
        String type = null;
        String method = invocation.getMethod().toGenericString();
        Map<String, String> headers = new HashMap<>();
        // Empty strings are what gets logged when a collector is never reached; for example, user
        // stays "" whenever proceed throws, because the user is only read after it returns.
        String ip = "", url = "", user = "";
        // Started before the collectors run, so the recorded duration covers their cost as well as
        // the target method.
        Stopwatch stopwatch = Stopwatch.beginNano();
        try {
            // The collectors sit inside the try: if one of them throws, proceed is never called,
            // and that exception is recorded and rethrown as the call's failure.
            headers = userAgentProvider.headers();
            ip = clientIpCollector.collector();
            url = urlProvider.provide();
            obj = invocation.proceed();
            user = collector.collector();
        } catch (Exception e) {
            stack = Lang.getStackTrace(e);
            exception = true;
            message = e.getMessage();
            type = e.getClass().getName();
            // The finally block still publishes the event before this exception leaves the method.
            // Only Exception is caught, so an Error reaches the finally block with exception left
            // false and no message.
            throw e;
        } finally {
            stopwatch.stop();
            duration = stopwatch.getDuration();
            // Without a target object no event is built; AopUtils.getTargetClass resolves the
            // class behind a proxy, so listeners get the real class.
            Object proxy = invocation.getThis();
            if (null != proxy) {
                Class<?> clazz = AopUtils.getTargetClass(proxy);
                if (null != clazz) {
                    // The trace id comes from the SLF4J MDC of the calling thread, and the header
                    // and HTTP-method collectors are read here, after the call has finished. The
                    // user-agent headers travel beside the log so a listener can parse them when
                    // parseUserAgent is set.
                    APMEvent event = APMEvent.build(APMLog.builder().url(url).user(user)
                            .actionDuration(duration).traceId(MDC.get(Constants.TRACE_ID))
                            .args(args).actionTime(Times.now()).exception(exception)
                            .message(message).stack(stack).type(type).returnObj(obj)
                            .method(method).clientIp(ip)
                            .headers(headerCollector.headers())
                            .httpMethod(methodCollector.method())
                            .build(),
                            parseUserAgent, headers,
                            clazz, invocation.getMethod());
                    if (null != event) {
                        applicationEventPublisher.publishEvent(event);
                    }
                }
            }
        }
        return obj;
    }
}
