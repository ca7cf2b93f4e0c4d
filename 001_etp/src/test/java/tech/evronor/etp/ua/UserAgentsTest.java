/*
 * Drives UserAgents and Ips with Spring mock requests: one test parses a desktop Chrome header
 * into browser, version and operating system, and the other shows which source of the client IP
 * takes precedence.
 */
package tech.evronor.etp.ua;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import tech.evronor.etp.Ips;

class UserAgentsTest {

    static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    @Test
    void parsesDesktopChromeFromRequestHeaders() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("User-Agent", CHROME);
        // Accept is added as unrelated noise; userAgentHeaders copies only User-Agent and the
        // analyzer's client hint headers.
        request.addHeader("Accept", "text/html");

        UserAgents.Agent agent = UserAgents.instance().parse(UserAgents.instance().userAgentHeaders(request));

        assertThat(agent.getBrower()).isEqualTo("Chrome");
        assertThat(agent.getBrowerVersion()).startsWith("120");
        assertThat(agent.getOperatingSystem()).isEqualTo("Windows NT");
        assertThat(agent.getUserAgent()).isEqualTo(CHROME);
    }

    @Test
    void clientIpPrefersFirstProxyEntry() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.0.0.9");
        // With no proxy header the remote address is used. X-Real-IP then wins over it, and
        // X-Forwarded-For, earlier in the header order, wins over X-Real-IP with only its first
        // comma-separated entry, 198.51.100.1.
        assertThat(Ips.getIP(request)).isEqualTo("10.0.0.9");
        request.addHeader("X-Real-IP", "192.0.2.7");
        assertThat(Ips.getIP(request)).isEqualTo("192.0.2.7");
        request.addHeader("X-Forwarded-For", "198.51.100.1, 10.0.0.1");
        assertThat(Ips.getIP(request)).isEqualTo("198.51.100.1");
    }
}
