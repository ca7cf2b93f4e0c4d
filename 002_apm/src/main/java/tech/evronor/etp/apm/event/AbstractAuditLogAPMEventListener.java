/*
 * Turns APM events into audit rows. The three-argument handler stamps the server address and
 * application name on the log, lets the subclass decide through ignore whether to audit, and asks
 * it for a tag and an operation name. It then copies the log into an AuditLog and has the subclass
 * create the table and save the row under a suffix from TableSuffixProvider. Arguments and return
 * values are stored as JSON text, with framework objects and values that fail to serialize
 * replaced by their class name.
 */
package tech.evronor.etp.apm.event;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.dao.Dao;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.ui.ModelMap;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.apm.event.audit.AuditLog;
import tech.evronor.etp.apm.event.audit.TableSuffixProvider;

@Getter
@RequiredArgsConstructor
public abstract class AbstractAuditLogAPMEventListener extends APMEventListener {
    private final Dao dao;
    private final String application;
    private final TableSuffixProvider tableSuffixProvider;

    /**
     * Host address of this machine, filled by init after construction and stamped as the server on
     * every log.
     */
    String ip;

    @PostConstruct
    public void init() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            // Lang.wrapThrow turns the checked exception into an unchecked one, so a failed host
            // lookup stops the bean from starting.
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * 创建表
     *
     * @param suffix 表名后缀
     */
    public abstract void createTable(String suffix);

    /**
     * 保存日志
     *
     * @param suffix   表名后缀
     * @param auditLog 日志
     */
    public abstract void saveLog(String suffix, AuditLog auditLog);

    /**
     * 获取标签名
     *
     * @param clazz  目标类
     * @param method 目标方法
     * @return 标签名
     */
    public abstract String tagName(@NonNull Class<?> clazz,
                                   @NonNull Method method);

    /**
     * 操作名称.
     */
    public abstract String operationName(@NonNull Class<?> clazz,
                                         @NonNull Method method);

    /**
     * 是否忽略当前APM日志.
     * <p>
     * {@link tech.evronor.etp.apm.APMIgnore}描述的是`不是什么`.<br>
     *
     * @param log APM日志
     * @return 是否忽略
     */
    public abstract boolean ignore(APMLog log,
                                   @NonNull Class<?> clazz,
                                   @NonNull Method method);


    @SuppressWarnings("Duplicates")
    @Override
    public void handleAPMLog(APMLog log, @NonNull Class<?> clazz, @NonNull Method method) {
        // Server and application are set before ignore is asked, so the debug output and any
        // ignore logic already see them.
        log.setServer(ip).setApplication(application);
        Logs.get().debug(Json.toJson(log));
        if (ignore(log, clazz, method)) {
            return;
        }
        String tagName = tagName(clazz, method);
        String operationName = operationName(clazz, method);
        // The round trip through compact JSON copies every field that AuditLog shares with APMLog
        // by name; the tag and operation are then added.
        AuditLog auditLog = Json.fromJson(AuditLog.class,
                Json.toJson(log, JsonFormat.compact()))
                .setTag(tagName).setOperating(operationName);
        // Arguments are rewritten as JSON text through toString only when Lang.isNotEmpty holds
        // for them.
        if (Lang.isNotEmpty(log.getArgs())) {
            auditLog.setArgs(toString(log.getArgs()));
        }
        if (Lang.isNotEmpty(log.getReturnObj())) {
            auditLog.setReturnObj(toString(log.getReturnObj()));
        }
        // createTable must run before saveLog; the provider is asked once, so both use the same
        // suffix even when the period turns between them.
        String suffix = tableSuffixProvider.tableSuffix();
        createTable(suffix);
        saveLog(suffix, auditLog);
    }

    /**
     * SpringMVC的内置接口
     *
     * @param obj 对象
     * @return 确认是否时SpringMVC的内置接口
     */
    public boolean isSpringMvcBuiltInObject(Object obj) {
        // Any Map also matches, so map arguments are recorded by class name rather than by
        // content.
        return obj instanceof HttpServletRequest
                || obj instanceof HttpServletResponse
                || obj instanceof HttpSession
                || obj instanceof ResponseEntity ||
                obj instanceof Model
                || obj instanceof ModelAndView
                || obj instanceof ModelMap || obj instanceof Map
                || obj instanceof WebRequest
                || obj instanceof Locale || obj instanceof Principal
                || obj instanceof MultipartFile
                || obj instanceof MultipartHttpServletRequest
                || obj instanceof InputStream
                || obj instanceof OutputStream
                || obj instanceof Reader
                || obj instanceof Writer;
    }

    /**
     * 对象数组转JSON字符串.
     * 内置对象及无法序列化的对象以类名代替.
     *
     * @param args 参数
     * @return JSON 字符串
     */
    public String toString(Object[] args) {
        // Each item is serialized once as a probe, and then the whole list is serialized again for
        // the result. Example: the arguments (Locale.CHINA, 42) give a JSON array holding the
        // string "java.util.Locale" and 42.
        return Json.toJson(Arrays.stream(args).map(item -> {
            if (isSpringMvcBuiltInObject(item)) {
                return item.getClass().getName();
            }
            try {
                Json.toJson(item);
                return item;
            } catch (Exception e) {
                // ignore
                return item.getClass().getName();
            }
        }).toList());
    }

    /**
     * Applies the same rule as the array form to a single value: a framework type or a failed
     * serialization gives the class name, otherwise the JSON text.
     */
    public String toString(Object arg) {
        if (isSpringMvcBuiltInObject(arg)) {
            return arg.getClass().getName();
        }
        try {
            return Json.toJson(arg);
        } catch (Exception e) {
            // ignore
            return arg.getClass().getName();
        }
    }

    /**
     * 设置服务器及应用信息并打印日志
     */
    @SuppressWarnings("Duplicates")
    @Override
    public void handleAPMLog(APMLog log) {
        // 设置一些必要字段
        log.setServer(ip).setApplication(application);
        // The three-argument override above never calls this method, so events arriving through
        // onApplicationEvent skip it; it only stamps the log and prints it at debug level.
        Logs.get().debug(Json.toJson(log));
    }
}
