package tech.evronor.etp;

import jakarta.servlet.http.HttpServletRequest;

import lombok.experimental.UtilityClass;

import org.nutz.lang.Strings;

@UtilityClass
public class Ips {

    /**
     * Proxy headers in the order they are trusted; the first entry of the first one present wins.
     */
    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP",
            "WL-Proxy-Client-IP", "HTTP_CLIENT_IP", "HTTP_X_FORWARDED_FOR"};

    /**
     * 获取客户端IP
     *
     * @param request 请求
     * @return 代理头中的第一个地址, 没有时为连接的远端地址
     */
    public static String getIP(HttpServletRequest request) {
        for (String header : PROXY_HEADERS) {
            String value = request.getHeader(header);
            if (Strings.isNotBlank(value) && !"unknown".equalsIgnoreCase(value.trim())) {
                return value.split(",")[0].trim();
            }
        }
        return request.getRemoteAddr();
    }
}
