/*
 * Turns exceptions thrown from REST controllers into GlobalError bodies with a matching HTTP
 * status. Business, validation, authentication and authorization errors each have a specific
 * handler. Spring uses the most specific handler, so the Exception handler gets only what the
 * others do not match. That catch-all logs the error, publishes an ExceptionEvent for listeners
 * and hides the details behind a generic message.
 */
package tech.evronor.etp.starter.exception;

import jakarta.validation.ValidationException;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

import tech.evronor.etp.auth.AuthenticationException;
import tech.evronor.etp.auth.AuthorizationException;
import tech.evronor.etp.starter.exception.event.ExceptionEvent;

/**
 * 全局异常处理类
 */
@RestControllerAdvice
@RequiredArgsConstructor
public class GlobalExceptionHandler {

    private final ApplicationEventPublisher applicationEventPublisher;

    Log log = Logs.get();

    /**
     * 业务层自定义抛出,一般系统不会出现这种异常,如果出现需要认真分析是否服务器数据出现异常
     */
    @ExceptionHandler(BizException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public GlobalError bizExceptionHandler(final Exception e) {
        log.error(e);
        // The BizException message is sent to the client unchanged, so it must be fit for callers
        // to read.
        return GlobalError.builder().code(HttpStatus.INTERNAL_SERVER_ERROR.value()).message(e.getMessage()).build();
    }

    /**
     * 请求数据校验失败异常
     */
    @ExceptionHandler(ValidationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public GlobalError handle(final ValidationException e) {
        log.error(e);
        // The violation details go only to the log; the client sees a fixed message.
        return GlobalError.builder().code(HttpStatus.BAD_REQUEST.value()).message("请求参数校验不通过").build();
    }

    /**
     * 请求数据检验失败异常
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public GlobalError validate(MethodArgumentNotValidException e) {
        log.error(e);
        return GlobalError.builder().code(HttpStatus.BAD_REQUEST.value()).message("请求参数不正确").build();
    }

    @ExceptionHandler(AuthenticationException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public GlobalError authentication(final AuthenticationException e) {
        // A blank or null message falls back to a default text, and nothing is logged for
        // authentication failures.
        return GlobalError.builder().code(HttpStatus.UNAUTHORIZED.value()).message(Strings.isBlank(e.getMessage()) ? "身份认证失败!" : e.getMessage()).build();
    }

    @ExceptionHandler(AuthorizationException.class)
    @ResponseStatus(HttpStatus.FORBIDDEN)
    public GlobalError authorization(final AuthorizationException e) {
        return GlobalError.builder().code(HttpStatus.FORBIDDEN.value()).message(Strings.isBlank(e.getMessage()) ? "没有权限进行操作!" : e.getMessage()).build();
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public GlobalError defaultErrorHandler(@NonNull final Exception e) {
        log.error(e);
        // Only this catch-all publishes an event, so listeners never see the exceptions handled
        // above.
        applicationEventPublisher.publishEvent(ExceptionEvent.build(e));
        // 999 is a body code only; the HTTP status is still 500 from @ResponseStatus.
        return GlobalError.builder().code(999).message("服务器发生错误,请稍后再试!").build();
    }
}
