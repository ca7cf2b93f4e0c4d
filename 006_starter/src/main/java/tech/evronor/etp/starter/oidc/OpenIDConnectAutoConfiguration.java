/*
 * Sets up OpenID Connect login only when etp.oidc.enabled resolves to true, and is processed
 * before AuthAutoConfiguration so the beans defined here already exist when that class is
 * evaluated. OpenIDConnectService is built from the discovery URL, client credentials and redirect
 * URL. Its JWT decoder feeds the auth service, which also takes the cookie settings, the current
 * request and response, and the user detail service. The callback handler is chosen by the
 * configured type, and the controller ties the service, handler, auth service and
 * back-to-pre-login flag together. Most beans step aside when the application already defines one
 * of the same type.
 */
package tech.evronor.etp.starter.oidc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.UserDetailService;
import tech.evronor.etp.odic.OpenIDConnectController;
import tech.evronor.etp.odic.callback.CallbackHanlder;
import tech.evronor.etp.odic.callback.CookieCallbackHanlder;
import tech.evronor.etp.odic.callback.RedirctToFrontCallbackHanlder;
import tech.evronor.etp.odic.service.CacheableOpenIDConnectionAuthService;
import tech.evronor.etp.odic.service.IAMUserDetailService;
import tech.evronor.etp.odic.service.OpenIDConnectService;
import tech.evronor.etp.starter.auth.AuthAutoConfiguration;

@AutoConfiguration
@ConditionalOnExpression("${etp.oidc.enabled:false}")
@AutoConfigureBefore(AuthAutoConfiguration.class)
@EnableConfigurationProperties(OpenIDConnectConfigurationProperties.class)
@RequiredArgsConstructor
public class OpenIDConnectAutoConfiguration {
    private final OpenIDConnectConfigurationProperties config;

    /**
     * Lazy means the service is built on first injection or lookup, not when the context starts.
     */
    @Bean
    @Lazy
    OpenIDConnectService openIDConnectService() {
        return new OpenIDConnectService(
                config.getDiscoveryUrl(),
                config.getClientId(),
                config.getClientSecret(),
                config.getRedirectUrl()
        );
    }

    @Bean
    @Lazy
    @ConditionalOnMissingBean
    JWTDecoder jwksJWTGenerator(OpenIDConnectService openIDConnectService) {
        // The decoder is obtained from the OIDC service and is not configured separately, so it
        // follows whatever that service derives from the discovery URL.
        return openIDConnectService.jwtGenerator();
    }

    /**
     * 认证服务
     */
    @Bean
    @Lazy
    @ConditionalOnMissingBean
    AuthService cacheableOpenidConnectionAuthService(
            JWTDecoder jwksJWTGenerator
            , UserDetailService userDetailService
            , HttpServletRequest request
            , HttpServletResponse response
    ) {
        // Spring injects proxies for HttpServletRequest and HttpServletResponse that resolve to
        // the request being handled on each call, so this single shared service works across
        // requests.
        return new CacheableOpenIDConnectionAuthService(
                jwksJWTGenerator,
                config.getCookieSettings(),
                request,
                response,
                userDetailService
        );
    }

    @Bean
    @ConditionalOnMissingBean
    UserDetailService userDetailService() {
        // The base address is the scheme and authority of the discovery URL. The %s placeholder is
        // left in the template for IAMUserDetailService to fill.
        return new IAMUserDetailService(
                config.iam() + "/api/open/%s/user-info",
                config.getClientId()
        );
    }

    @Bean
    @ConditionalOnMissingBean
    CallbackHanlder callbackHandler(AuthService authService, OpenIDConnectService openIDConnectService) {
        // Only COOKIE selects the cookie handler. The default REDIRCT, and any other value, falls
        // through to the redirect handler, which receives only the success page.
        if (config.getCallbackHanlderType() == OpenIDConnectConfigurationProperties.Type.COOKIE) {
            return new CookieCallbackHanlder(
                    config.getHanlderSuccessPage(),
                    openIDConnectService,
                    authService,
                    config.isBackToPreLogin()
            );
        }

        return new RedirctToFrontCallbackHanlder(config.getHanlderSuccessPage());
    }

    /**
     * OIDC 登录控制器
     */
    @Bean
    @Lazy
    OpenIDConnectController openIDConnectController(
            OpenIDConnectService openIDConnectService,
            CallbackHanlder callbackHandler,
            AuthService authService
    ) {
        // The controller gets the same backToPreLogin flag that the cookie handler receives.
        return new OpenIDConnectController(
                openIDConnectService,
                callbackHandler,
                authService,
                config.isBackToPreLogin()
        );
    }

}
