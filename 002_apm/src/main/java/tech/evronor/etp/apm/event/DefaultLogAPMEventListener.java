/*
 * Minimal listener that stamps the host address and application name on each APMLog and prints it
 * as JSON at debug level; the address is looked up once in the post-construct init.
 */
package tech.evronor.etp.apm.event;

import jakarta.annotation.PostConstruct;

import java.net.InetAddress;
import java.net.UnknownHostException;

import lombok.RequiredArgsConstructor;

import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.log.Logs;

import tech.evronor.etp.apm.APMLog;

/**
 * 打印APM日志.
 *
 */
@RequiredArgsConstructor
public class DefaultLogAPMEventListener extends APMEventListener {
    private final String application;

    String ip;

    @PostConstruct
    public void init() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            // A failed host lookup is rethrown unchecked, so the bean fails to start.
            throw Lang.wrapThrow(e);
        }
    }


    @Override
    public void handleAPMLog(APMLog log) {
        log.setServer(ip).setApplication(application);
        Logs.get().debug(Json.toJson(log));
    }

}
