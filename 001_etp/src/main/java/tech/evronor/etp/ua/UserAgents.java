/*
 * Turns a servlet request's User-Agent and client hint headers into a flat Agent record, using one
 * Yauaa analyzer shared through the single instance. Callers first collect the headers with
 * userAgentHeaders, then pass that map to parse, which reads the device, operating system, and
 * agent name and version from the analysis.
 */
package tech.evronor.etp.ua;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import nl.basjes.parse.useragent.UserAgent;
import nl.basjes.parse.useragent.UserAgentAnalyzer;

/**
 * 用户代理解析, 基于Yauaa, 全局共用一个解析器.
 */
public class UserAgents {

    /**
     * The analyzer is built once when the class loads, and instance() returns this same object, so
     * its cache of 10000 parsed results is shared by every caller.
     */
    private static final UserAgents INSTANCE = new UserAgents();

    private final UserAgentAnalyzer analyzer = UserAgentAnalyzer.newBuilder()
            .hideMatcherLoadStats()
            .withCache(10000)
            .build();

    private UserAgents() {
    }

    public static UserAgents instance() {
        return INSTANCE;
    }

    /**
     * 请求中的User-Agent及解析器支持的客户端提示头
     */
    public Map<String, String> userAgentHeaders(HttpServletRequest request) {
        // Only headers present in the request are put, so a request carrying none of them yields
        // an empty map.
        Map<String, String> headers = new HashMap<>();
        String userAgent = request.getHeader(UserAgent.USERAGENT_HEADER);
        if (userAgent != null) {
            headers.put(UserAgent.USERAGENT_HEADER, userAgent);
        }
        // The analyzer names the client hint headers it supports, so the map holds only those plus
        // User-Agent, and other request headers are left out.
        for (String name : analyzer.supportedClientHintHeaders()) {
            String value = request.getHeader(name);
            if (value != null) {
                headers.put(name, value);
            }
        }
        return headers;
    }

    /**
     * Each Agent field is read from the Yauaa result by field name; userAgent holds the raw header
     * text, which the test compares with its input string.
     */
    public Agent parse(Map<String, String> headers) {
        UserAgent agent = analyzer.parse(headers);
        return Agent.builder()
                .userAgent(agent.getValue(UserAgent.USERAGENT_FIELDNAME))
                .device(agent.getValue(UserAgent.DEVICE_NAME))
                .operatingSystem(agent.getValue(UserAgent.OPERATING_SYSTEM_NAME))
                .operatingSystemVersion(agent.getValue(UserAgent.OPERATING_SYSTEM_VERSION))
                .brower(agent.getValue(UserAgent.AGENT_NAME))
                .browerVersion(agent.getValue(UserAgent.AGENT_VERSION))
                .build();
    }

    /**
     * Plain value holder with Lombok getters, setters, a builder and both constructors; the brower
     * spelling matches the same fields in APMLog and AuditLog.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Agent {
        String userAgent;
        String device;
        String operatingSystem;
        String operatingSystemVersion;
        String brower;
        String browerVersion;
    }
}
