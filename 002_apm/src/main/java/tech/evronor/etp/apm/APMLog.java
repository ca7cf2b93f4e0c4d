package tech.evronor.etp.apm;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.nutz.json.JsonField;

/**
 * 一次被APM的调用的日志.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class APMLog {
    String url;
    String user;
    long actionDuration;
    String traceId;
    /**
     * Arguments and return value stay out of the Nutz JSON of the log (its debug line and the
     * audit copy), as they may be any object, such as a request or an exception; the audit log
     * stores them through its own converter.
     */
    @JsonField(ignore = true)
    Object[] args;
    Date actionTime;
    boolean exception;
    String message;
    String stack;
    String type;
    @JsonField(ignore = true)
    Object returnObj;
    String method;
    String clientIp;
    Map<String, Object> headers;
    String httpMethod;
    String server;
    String application;
    String userAgent;
    String device;
    String operatingSystem;
    String operatingSystemVersion;
    String brower;
    String browerVersion;
}
