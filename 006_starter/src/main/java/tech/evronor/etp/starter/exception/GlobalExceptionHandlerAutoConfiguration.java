/*
 * Registers the global exception handler in servlet web applications unless etp.exception.enabled
 * is false. It adds the WeChat Work robot listener only when a webhook is configured.
 */
package tech.evronor.etp.starter.exception;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;

import tech.evronor.etp.starter.exception.event.WechatWorkRobotExceptionEventListener;

@AutoConfiguration
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
@ConditionalOnExpression("${etp.exception.enabled:true}")
@EnableConfigurationProperties(GlobalExceptionHandlerConfigurationProerties.class)
public class GlobalExceptionHandlerAutoConfiguration {

    @Bean
    GlobalExceptionHandler  globalExceptionHandler(final ApplicationEventPublisher applicationEventPublisher) {
        return new GlobalExceptionHandler(applicationEventPublisher);
    }

    @Bean
    @ConditionalOnProperty(prefix = "etp.exception.listener.wechat", name = "webhook", matchIfMissing = false)
    WechatWorkRobotExceptionEventListener wechatWorkRobotExceptionEventListener(final GlobalExceptionHandlerConfigurationProerties config) {
        return WechatWorkRobotExceptionEventListener.builder().webhook(config.getListener().getWechat().getWebhook()).build();
    }
}
