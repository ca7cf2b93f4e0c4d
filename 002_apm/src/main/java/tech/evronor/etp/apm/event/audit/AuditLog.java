/*
 * Maps one audit record to a table named t_audit_log_ plus a suffix; the ${suffix} placeholder is
 * filled from TableName.run, so reads and writes run inside such a call. The fields follow the
 * call log, plus tag and operating, and the arguments and return value are held as JSON text.
 */
package tech.evronor.etp.apm.event.audit;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

/**
 * 审计日志, 表名后缀由 TableName.run 给出.
 */
@Data
@Accessors(chain = true)
@Table("t_audit_log_${suffix}")
public class AuditLog {
    @Id
    long id;

    @Column("tag")
    String tag;

    @Column("operating")
    String operating;

    /**
     * url, method and user agent get width 1024 instead of the default column width, since full
     * paths, method signatures and agent strings can be long.
     */
    @Column("url")
    @ColDefine(width = 1024)
    String url;

    @Column("user_name")
    String user;

    @Column("action_duration")
    long actionDuration;

    @Column("trace_id")
    String traceId;

    @Column("action_time")
    Date actionTime;

    @Column("exception")
    boolean exception;

    /**
     * message and stack are TEXT rather than a sized varchar, since exception messages and stack
     * traces have no fixed length.
     */
    @Column("message")
    @ColDefine(type = ColType.TEXT)
    String message;

    @Column("stack")
    @ColDefine(type = ColType.TEXT)
    String stack;

    @Column("type")
    String type;

    @Column("method")
    @ColDefine(width = 1024)
    String method;

    @Column("client_ip")
    String clientIp;

    @Column("http_method")
    String httpMethod;

    @Column("server")
    String server;

    @Column("application")
    String application;

    @Column("user_agent")
    @ColDefine(width = 1024)
    String userAgent;

    @Column("device")
    String device;

    @Column("operating_system")
    String operatingSystem;

    @Column("operating_system_version")
    String operatingSystemVersion;

    @Column("brower")
    String brower;

    @Column("brower_version")
    String browerVersion;

    /**
     * Filled from the log's arguments as JSON text, not by the JSON copy.
     */
    @Column("args")
    @ColDefine(type = ColType.TEXT)
    String args;

    /**
     * The return value is JSON text as well; a plain string return is stored quoted, as the
     * listener test expects for "ok".
     */
    @Column("return_obj")
    @ColDefine(type = ColType.TEXT)
    String returnObj;
}
