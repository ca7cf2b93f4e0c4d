/*
 * Sends a markdown message to a chat webhook for each APMLog that records an exception, and does
 * nothing for other logs. The host address is looked up once at startup. It is stamped on the log
 * together with the application name and shown in the message next to the exception type, URL,
 * action time, user and message.
 */
package tech.evronor.etp.apm.event;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.RequiredArgsConstructor;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;

import tech.evronor.etp.apm.APMLog;

/**
 * 将异常信息通过企业微信机器人发到群里.
 *
 */
@RequiredArgsConstructor
public class WechatWorkRobotAPMEventListener extends APMEventListener {
    private final String webhook;
    private final String application;

    String ip;

    /**
     * Package-private switch, true by default; when it is false, no message is ever sent.
     */
    boolean exceptionNotify = true;

    @PostConstruct
    public void init() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            throw Lang.wrapThrow(e);
        }
    }


    @Override
    public void handleAPMLog(APMLog log) {
        // Server and application are stamped only on failing calls, because nothing is done for
        // the rest.
        if (exceptionNotify && log.isException()) {
            log.setServer(ip).setApplication(application);
            // The body is JSON with msgtype "markdown" and the text under markdown.content; %n
            // gives line breaks, and each following line starts with a '>' quote marker. A null
            // message prints as "null". The last argument, 5000, is the timeout passed to post3,
            // and the response is not read.
            Http.post3(webhook,
                    Json.toJson(
                            NutMap.NEW()
                                    .addv("msgtype", "markdown")
                                    .addv("markdown",
                                            NutMap.NEW()
                                                    .addv("content",
                                                            String.format("应用系统发生异常<font color='warning'>%s</font>，请相关同事注意。%n>" +
                                                                            "服务: <font color='comment'> %s</font>%n>" +
                                                                            "实例ip: <font color='comment'> %s</font>%n>" +
                                                                            "请求地址: <font color='comment'> %s</font>%n>" +
                                                                            "请求时间: <font color='comment'> %s</font>%n>" +
                                                                            "请求用户: <font color='comment'> %s</font>%n>" +
                                                                            "错误内容:%n`%s`%n>",
                                                                    log.getType(),
                                                                    application,
                                                                    ip,
                                                                    log.getUrl(),
                                                                    log.getActionTime(),
                                                                    log.getUser(),
                                                                    log.getMessage()))
                                    )
                    ),
                    Header.create().asJsonContentType(), 5000);
        }
    }
}
