package tech.evronor.etp.web.xss.interceptor;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;

import org.nutz.lang.Lang;
import org.springframework.lang.NonNull;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

import tech.evronor.etp.web.xss.XssIgnore;
import tech.evronor.etp.web.xss.utils.XssHolder;

/**
 * Records the per-request XSS setting in XssHolder before the handler runs, clears it when the
 * request completes, and never blocks a request.
 */
@AllArgsConstructor
public class XssInterceptor implements AsyncHandlerInterceptor {

    private final PathMatcher matcher = new AntPathMatcher();
    private final boolean enabled;
    private final List<String> excludes;

    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) throws Exception {

        String requestURL = request.getRequestURI();

        // An excluded path, or a disabled interceptor, ignores both input and output.
        if (!enabled || excludes.stream()
                .filter(Objects::nonNull)
                .anyMatch(p -> requestURL != null && p != null && matcher.match(p, requestURL))
        ) {
            XssHolder.set(true, true, Lang.array());
            return true;
        }

        if (!(handler instanceof HandlerMethod)) {
            XssHolder.set(false, false, Lang.array());
            return true;
        }

        HandlerMethod handlerMethod = (HandlerMethod) handler;

        // The method annotation wins over one on the controller class.
        XssIgnore xssIgnore = handlerMethod.getMethodAnnotation(XssIgnore.class);
        if (xssIgnore == null) {
            xssIgnore = handlerMethod.getBeanType().getAnnotation(XssIgnore.class);
        }

        // Without either, XssHolder stays empty, as afterCompletion or
        // afterConcurrentHandlingStarted cleared it, so everything is escaped.
        if (xssIgnore != null) {
            XssHolder.set(xssIgnore.input(), xssIgnore.output(), xssIgnore.value());
        }

        return true;
    }

    @Override
    public void afterCompletion(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler, Exception ex) {
        XssHolder.remove();
    }

    // An async request leaves its first thread here, before afterCompletion runs on another one.
    @Override
    public void afterConcurrentHandlingStarted(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) {
        XssHolder.remove();
    }

}
