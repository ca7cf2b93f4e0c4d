/*
 * Spring application event that carries one APMLog together with the target class, the invoked
 * Method, the user-agent headers and a flag telling listeners whether to parse those headers. The
 * log is both the event source and the payload returned by getApmLog.
 */
package tech.evronor.etp.apm.event;

import java.lang.reflect.Method;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.springframework.context.ApplicationEvent;

import tech.evronor.etp.apm.APMLog;

/**
 * APM事件
 *
 */
public class APMEvent extends ApplicationEvent {

    private static final long serialVersionUID = 1L;
    private APMLog log;
    private @NonNull Class<?> clazz;
    /**
     * Transient because the event is Serializable through ApplicationEvent, while Method is not.
     */
    private transient @NonNull Method method;
    private Map<String, String> uaHeaders;
    private boolean parse;

    public APMEvent(Map<String, String> uaHeaders, boolean parse,
                    APMLog source, @NonNull Class<?> clazz,
                    @NonNull Method method) {
        // The APMLog becomes the event source; EventObject rejects a null source with
        // IllegalArgumentException, so a log is always required.
        super(source);
        this.log = source;
        this.uaHeaders = uaHeaders;
        this.parse = parse;
        this.clazz = clazz;
        this.method = method;
    }

    /**
     * Takes the same values as the constructor in a different order: log, flag, headers, class,
     * method.
     */
    public static APMEvent build(APMLog source, boolean parse,
                                 Map<String, String> uaHeaders,
                                 @NonNull Class<?> clazz,
                                 @NonNull Method method) {
        return new APMEvent(uaHeaders, parse, source, clazz, method);
    }

    public APMLog getApmLog() {
        return this.log;
    }

    public @NonNull Class<?> getClazz() {
        return clazz;
    }


    public @NonNull Method getMethod() {
        return method;
    }

    public Map<String, String> getUaHeaders() {
        return uaHeaders;
    }

    public boolean isParse() {
        return parse;
    }
}
