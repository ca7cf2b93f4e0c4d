/*
 * Builds the beans that gather request details around selected method calls and pass them to event
 * listeners. The pointcut bean picks methods by an expression taken from the pointcut settings,
 * and the advisor pairs it with an APMInterceptor. That interceptor gets an
 * ApplicationEventPublisher, the parse-user-agent flag and the collectors for user, URL, user
 * agent, client IP, HTTP method and headers. Most collector beans return lambdas that read the
 * injected HttpServletRequest when they are invoked, not when the bean is created. Listener beans
 * for audit, default log and WeChat Work are switched by properties, and most beans back off when
 * the application defines its own.
 */
package tech.evronor.etp.starter.apm;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.nutz.dao.Dao;
import org.nutz.lang.Lang;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.util.AntPathMatcher;

import tech.evronor.etp.Ips;
import tech.evronor.etp.apm.APMInterceptor;
import tech.evronor.etp.apm.APMPointcut;
import tech.evronor.etp.apm.collector.ClientIpCollector;
import tech.evronor.etp.apm.collector.HeaderCollector;
import tech.evronor.etp.apm.collector.MethodCollector;
import tech.evronor.etp.apm.collector.URLProvider;
import tech.evronor.etp.apm.collector.UserAgentProvider;
import tech.evronor.etp.apm.collector.UserCollector;
import tech.evronor.etp.apm.event.APMEventListener;
import tech.evronor.etp.apm.event.AbstractAuditLogAPMEventListener;
import tech.evronor.etp.apm.event.AuditLogAPMEventListener;
import tech.evronor.etp.apm.event.DefaultLogAPMEventListener;
import tech.evronor.etp.apm.event.WechatWorkRobotAPMEventListener;
import tech.evronor.etp.apm.event.audit.DefaultTableSuffixProvider;
import tech.evronor.etp.apm.event.audit.TableSuffixProvider;
import tech.evronor.etp.auth.AuthenticationException;
import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.starter.auth.AuthAutoConfiguration;
import tech.evronor.etp.ua.UserAgents;

/**
 * Active unless etp.apm.enabled is false. It runs after AuthAutoConfiguration so that the
 * AuthService check on authServiceUserCollector can see that bean.
 */
@AutoConfiguration
@ConditionalOnExpression("${etp.apm.enabled:true}")
@EnableConfigurationProperties(APMConfigurationProerties.class)
@AutoConfigureAfter(AuthAutoConfiguration.class)
public class APMConfiguration {
    /**
     * The default provider takes the audit policy, which is MONTH unless configured, so table
     * suffixes follow that period.
     */
    @Bean
    @ConditionalOnMissingBean
    TableSuffixProvider tableSuffixProvider(APMConfigurationProerties config) {
        return new DefaultTableSuffixProvider(config.getListener().getAudit().getPolicy());
    }

    /**
     * Needs a Dao bean. It is on when the audit property is absent, and only another audit
     * listener replaces it.
     */
    @Bean
    @ConditionalOnMissingBean(AbstractAuditLogAPMEventListener.class)
    @ConditionalOnBean(Dao.class)
    @ConditionalOnExpression("${etp.apm.listener.audit.enabled:true}")
    APMEventListener auditApmEventListener(@Value("${spring.application.name}") String application, Dao dao, HttpServletRequest request, TableSuffixProvider tableSuffixProvider) {
        return new AuditLogAPMEventListener(dao, application, tableSuffixProvider);
    }

    /**
     * The missing-bean check looks for any APMEventListener already registered, so one defined by
     * the application switches this default off.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnExpression("${etp.apm.listener.default-log-enabled:true}")
    APMEventListener defaultLogAPMEventListener(@Value("${spring.application.name}") String application, HttpServletRequest request) {
        return new DefaultLogAPMEventListener(application);
    }

    /**
     * Registered only when a webhook is configured. It is declared after the default log
     * listener, so that listener's missing-bean check does not count it and it comes in addition.
     */
    @Bean
    @ConditionalOnProperty(prefix = "etp.apm.listener.wechat", name = "webhook", matchIfMissing = false)
    APMEventListener wechatWorkRobotAPMEventListener(APMConfigurationProerties config, HttpServletRequest request, @Value("${spring.application.name}") String application) {
        return new WechatWorkRobotAPMEventListener(config.getListener().getWechat().getWebhook(), application);
    }

    /**
     * Outside a servlet web application no URLProvider is made here, so apmInterceptor then needs
     * one defined elsewhere to start.
     */
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    URLProvider urlProvider(HttpServletRequest request) {
        // Spring injects a proxy for the request, so each call reads the URI of the request being
        // handled at that moment.
        return request::getRequestURI;
    }

    @Bean
    @ConditionalOnMissingBean
    ClientIpCollector clientIpCollector(HttpServletRequest request) {
        return () -> Ips.getIP(request);
    }

    @Bean
    @ConditionalOnMissingBean
    MethodCollector methodCollector(HttpServletRequest request) {
        return request::getMethod;
    }

    @Bean
    @ConditionalOnMissingBean
    HeaderCollector headerCollector(HttpServletRequest request) {
        return () -> {
            Map<String, Object> target = new HashMap<>();
            // A new map is built on each call. getHeader returns only the first value, so a header
            // sent several times is recorded with that first value alone.
            request.getHeaderNames().asIterator().forEachRemaining(h -> target.put(h, request.getHeader(h)));
            return target;
        };
    }

    /**
     * This bean is declared before userCollector. When an AuthService exists it is registered
     * first, and the fallback's missing-bean check then skips the null collector.
     */
    @Bean
    @ConditionalOnBean(AuthService.class)
    UserCollector authServiceUserCollector(AuthService authService, HttpServletRequest request, APMConfigurationProerties config) {
        return () -> {
            // With user checking off, the result is the empty string, not the null returned by the
            // userCollector fallback.
            if (!config.isUserCheck()) {
                return "";
            }
            String url = request.getRequestURI();
            AntPathMatcher matcher = new AntPathMatcher();
            // A request with no URI is treated like an ignored path, and null patterns in the list
            // are dropped before matching.
            if ((url == null) || (config.getIgnoresUserPaths().stream().filter(Objects::nonNull).anyMatch(p -> p == null || matcher.match(p, url)))) {
                return "";
            }

            // Once checking is on and the path is not exempt, a missing user fails the call with
            // an AuthenticationException carrying a not-logged-in message.
            Optional<AuthUser> user = authService.optionalUser();
            if (user.isEmpty())
                throw Lang.makeThrow(AuthenticationException.class, "用户未登录！");
            return user.get().getUserName();
        };
    }

    @Bean
    Pointcut apmPointcut(APMConfigurationProerties config) {
        APMPointcut apmPointcut = new APMPointcut();
        // Any mode but CUSTOMER supplies its own expression. For example, the default
        // REST_CONTROLLER yields
        // "@within(org.springframework.web.bind.annotation.RestController)". CUSTOMER uses the
        // configured execution string as given, so that property must be set.
        String execution = config.getPointcut().getMode() != APMConfigurationProerties.Pointcut.Mode.CUSTOMER ? config.getPointcut().getMode().getExecution() : config.getPointcut().getExecution();

        apmPointcut.setExpression(execution);
        return apmPointcut;
    }

    @Bean
    DefaultPointcutAdvisor apmPointcutAdvisor(Pointcut apmPointcut, @NonNull APMInterceptor apmInterceptor) {
        // Pairing the pointcut with the interceptor in one advisor is what applies the interceptor
        // only to methods the expression selects.
        DefaultPointcutAdvisor apmPointcutAdvisor = new DefaultPointcutAdvisor();
        apmPointcutAdvisor.setPointcut(apmPointcut);
        apmPointcutAdvisor.setAdvice(apmInterceptor);
        return apmPointcutAdvisor;
    }

    @Bean
    @ConditionalOnMissingBean
    UserCollector userCollector() {
        // This fallback reports no user at all (null). The AuthService-based collector returns an
        // empty string instead when it skips a check.
        return () -> null;
    }

    @Bean
    UserAgents userAgents() {
        // Registered unconditionally, so userAgentProvider can always take it as a parameter.
        return UserAgents.instance();
    }


    @Bean
    @ConditionalOnMissingBean
    UserAgentProvider userAgentProvider(HttpServletRequest request, UserAgents userAgents) {
        return () -> {
            return userAgents.userAgentHeaders(request);
        };
    }

    @Bean
    APMInterceptor apmInterceptor(ApplicationEventPublisher applicationEventPublisher,
                                  UserCollector collector,
                                  URLProvider urlProvider,
                                  UserAgentProvider userAgentProvider,
                                  ClientIpCollector clientIpCollector,
                                  MethodCollector methodCollector,
                                  HeaderCollector headerCollector,
                                  APMConfigurationProerties config) {
        // The constructor takes the header and method collectors before the parse flag and the
        // client IP collector last. This order differs from this method's parameters, so match
        // positions when editing.
        return new APMInterceptor(applicationEventPublisher, collector, urlProvider, userAgentProvider, headerCollector, methodCollector, config.isParseUserAgent(), clientIpCollector);
    }
}
