/*
 * Servlet filter guarding the monitoring endpoints by client address from Ips.getIP. A request
 * passes to the chain if its address is in the whitelist. When allowPrivate is set, a literal
 * site-local or loopback address also passes. Any other request gets a 403 and the chain is not
 * called.
 */
package tech.evronor.etp.starter.monitor.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import lombok.RequiredArgsConstructor;

import tech.evronor.etp.Ips;

/**
 * 监控端点的访问控制: 白名单中的客户端地址, 或允许内网时的内网及回环地址可以访问, 其余为403.
 */
@RequiredArgsConstructor
public class ActuatorFilter implements Filter {
    private final List<String> ipWhitelist;
    private final boolean allowPrivate;

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        String ip = Ips.getIP((HttpServletRequest) request);
        if (ipWhitelist.contains(ip) || (allowPrivate && isPrivate(ip))) {
            chain.doFilter(request, response);
            return;
        }
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    private boolean isPrivate(String ip) {
        try {
            // Only literal addresses are looked at, so no name is resolved.
            InetAddress address = ip.matches("[0-9a-fA-F.:]+") ? InetAddress.getByName(ip) : null;
            // Site-local covers 10/8, 172.16/12, 192.168/16 and fec0::/10; loopback covers 127/8
            // and ::1.
            return address != null && (address.isSiteLocalAddress() || address.isLoopbackAddress());
        } catch (UnknownHostException e) {
            // A string of address characters that still does not parse, such as "1.2.3.4.5",
            // counts as not private.
            return false;
        }
    }
}
