package tech.evronor.etp.apm;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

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
    Object[] args;
    Date actionTime;
    boolean exception;
    String message;
    String stack;
    String type;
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
