/*
 * Spring application event that carries an unexpected exception as its source; getException casts
 * the source back, which holds because both ways of building it take an Exception.
 */
package tech.evronor.etp.starter.exception.event;

import org.springframework.context.ApplicationEvent;

/**
 * 未预期的异常事件
 */
public class ExceptionEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;

    public ExceptionEvent(Exception source) {
        super(source);
    }

    public static ExceptionEvent build(Exception exception) {
        return new ExceptionEvent(exception);
    }

    public Exception getException() {
        return (Exception) getSource();
    }
}
