/*
 * Boots the test application with OIDC enabled against the IAM stub and walks a full browser
 * sign-in over real HTTP. The walk covers the login redirect with the from cookie, authorization
 * at the stub, and the callback that sets token cookies and returns to /me. It then checks calls
 * with and without the token, the APM event recorded for alice, and logout. Values known only at
 * runtime, such as the port, stub URL and key store path, are supplied by @DynamicPropertySource.
 */
package tech.evronor.etp.app;

import static org.assertj.core.api.Assertions.assertThat;
import static tech.evronor.etp.app.TestApp.send;

import java.io.File;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.nutz.lang.Lang;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tech.evronor.etp.stub.iam.IamStub;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.application.name=oidc-test",
        "etp.oidc.enabled=true",
        "etp.oidc.client-id=example",
        "etp.oidc.client-secret=example-secret",
        "etp.oidc.callback-hanlder-type=COOKIE",
        "etp.oidc.hanlder-success-page=/home",
        "etp.apm.user-check=true",
        "etp.apm.ignores-user-paths=/oauth2/**,/error"})
class OidcStarterTest {
    // A free port chosen before start, used with DEFINED_PORT, lets the callback prefix be the
    // application's real URL.
    static final int PORT = TestApp.freePort();
    static final String APP = "http://127.0.0.1:" + PORT;
    static final IamStub IAM = TestApp.iam();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        registry.add("etp.oidc.discovery-url", () -> IAM.baseUrl() + "/.well-known/openid-configuration");
        registry.add("etp.oidc.callback-prefix", () -> APP);
        // A new temporary directory per run, named with nanoTime, means the JWK set file never
        // already exists and is always generated fresh.
        registry.add("etp.auth.jwt.key-store-path", () -> new File(System.getProperty("java.io.tmpdir"), "etp-" + System.nanoTime() + "/jwks.json").getPath());
    }

    static String location(HttpResponse<String> response) {
        assertThat(response.statusCode()).isEqualTo(302);
        return response.headers().firstValue("Location").orElseThrow();
    }

    static String cookie(HttpResponse<String> response, String name) {
        // Takes the text between "name=" and the first ';' of the matching Set-Cookie header, e.g.
        // "token=abc; Path=/" gives "abc".
        return response.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith(name + "="))
                .map(c -> c.substring(name.length() + 1, c.indexOf(';'))).findFirst().orElseThrow();
    }

    @Test
    void signsInThroughTheIamAndCallsAsTheIamUser() {
        HttpResponse<String> login = send("GET", APP + "/oauth2/oidc/login?from=/me", null);
        String authorize = location(login);
        assertThat(authorize).startsWith(IAM.baseUrl() + "/oauth2/authorize?response_type=code&client_id=example");
        String callback = location(send("GET", authorize + "&user=alice", null));
        assertThat(callback).startsWith(APP + "/oauth2/oidc/callback?code=");

        // The from cookie from the login response is sent back by hand on the callback request.
        HttpResponse<String> back = send("GET", callback, null, "Cookie", "from=" + cookie(login, "from"));
        assertThat(location(back)).isEqualTo(APP + "/me");
        String token = cookie(back, "token");
        assertThat(cookie(back, "refresh_token")).isNotBlank();

        HttpResponse<String> anonymous = send("GET", APP + "/me", null);
        // Without a token, /me is refused with status 403, and the JSON body's code field carries
        // the same 403.
        assertThat(anonymous.statusCode()).isEqualTo(403);
        assertThat(Lang.map(anonymous.body()).getInt("code")).isEqualTo(403);
        HttpResponse<String> me = send("GET", APP + "/me", null, "Cookie", "token=" + token);
        assertThat(me.statusCode()).isEqualTo(200);
        assertThat(Lang.map(me.body()).getList("roles", String.class)).containsExactly("admin");
        // With user checking on, the APM event for /me records the signed-in user alice.
        assertThat(TestApp.EVENTS).anyMatch(e -> "/me".equals(e.getApmLog().getUrl()) && "alice".equals(e.getApmLog().getUser()));

        HttpResponse<String> logout = send("GET", APP + "/oauth2/oidc/logout", null, "Cookie", "token=" + token);
        assertThat(location(logout)).isEqualTo(IAM.baseUrl() + "/oauth2/logout?client_id=example");
        // Logout overwrites the token cookie with an empty value.
        assertThat(cookie(logout, "token")).isEmpty();
    }
}
