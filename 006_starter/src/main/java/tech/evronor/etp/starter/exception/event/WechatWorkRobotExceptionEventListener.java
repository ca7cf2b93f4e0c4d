/*
 * Posts each ExceptionEvent to a chat webhook as a markdown message. The message names the
 * exception class, gives the current time and quotes the exception message. The HTTP post uses a
 * 5000 ms timeout. With Spring's default multicaster, the post runs on the thread that published
 * the event, so a slow webhook delays that thread.
 */
package tech.evronor.etp.starter.exception.event;

import lombok.Builder;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.json.Json;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.springframework.context.ApplicationListener;
import org.springframework.lang.NonNull;

/**
 * 将未预期的异常通过企业微信机器人发到群里.
 */
@Builder
public class WechatWorkRobotExceptionEventListener implements ApplicationListener<ExceptionEvent> {
    private final String webhook;

    @Override
    public void onApplicationEvent(@NonNull ExceptionEvent event) {
        Exception e = event.getException();
        // A null exception message is printed as "null" by String.format; %n inserts the platform
        // line separator between the quoted lines.
        Http.post3(webhook,
                Json.toJson(NutMap.NEW()
                        .addv("msgtype", "markdown")
                        .addv("markdown", NutMap.NEW().addv("content",
                                String.format("应用系统发生异常<font color='warning'>%s</font>，请相关同事注意。%n>"
                                                + "发生时间: <font color='comment'> %s</font>%n>"
                                                + "错误内容:%n`%s`%n>",
                                        e.getClass().getName(),
                                        Times.sDTms2(Times.now()),
                                        e.getMessage())))),
                Header.create().asJsonContentType(), 5000);
    }
}
