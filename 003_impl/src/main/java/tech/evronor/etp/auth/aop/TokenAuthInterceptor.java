/*
 * Guards requests bound to controller methods by asking AuthService for the current user, unless
 * the request URI fully matches one of the configured regular expressions. preHandle returns true
 * whenever it does not throw, so a request is refused only by the exception that user() raises. As
 * a WebMvcConfigurer bean it adds itself to Spring's interceptor registry.
 */
package tech.evronor.etp.auth.aop;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.lang.NonNull;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import tech.evronor.etp.auth.service.AuthService;

/**
 * 令牌认证拦截器: 请求地址不匹配任何免认证正则时, 要求当前用户已登录.
 * 作为 WebMvcConfigurer 的 Bean 时自行注册.
 */
@RequiredArgsConstructor
public class TokenAuthInterceptor implements HandlerInterceptor, WebMvcConfigurer {
    private final AuthService authService;
    private final List<String> withoutAuthenticationUrlRegulars;

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        String uri = request.getRequestURI();
        // Handlers that are not controller methods, such as static resources, skip the check.
        // String.matches must match the whole URI, so "/login" does not exempt "/login/x".
        if (handler instanceof HandlerMethod
                && withoutAuthenticationUrlRegulars.stream().noneMatch(uri::matches)) {
            // Throws AuthenticationException when there is no valid token.
            authService.user();
        }
        return true;
    }

    @Override
    public void addInterceptors(@NonNull InterceptorRegistry registry) {
        registry.addInterceptor(this);
    }
}
