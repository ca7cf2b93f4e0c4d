/*
 * Exercises the OIDC module against an in-process IAM stub. Real HTTP redirects yield
 * authorization codes, which are exchanged by OpenIDConnectService, handed to callback handlers,
 * or turned into tokens that the cacheable auth service resolves from cookies. The stub, service,
 * user service, event list and outage servers are created once and shared by all tests, so no test
 * may depend on the order or count of events. The outage helper serves one 503 and then 200, to
 * show that a failed first call to the IAM does not stick.
 */
package tech.evronor.etp.odic;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import jakarta.servlet.http.Cookie;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import tech.evronor.etp.auth.AuthorizationException;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.CookieSettings;
import tech.evronor.etp.odic.callback.CookieCallbackHanlder;
import tech.evronor.etp.odic.callback.RedirctToFrontCallbackHanlder;
import tech.evronor.etp.odic.event.OpenIDConnectLoginSuccessEvent;
import tech.evronor.etp.odic.service.CacheableOpenIDConnectionAuthService;
import tech.evronor.etp.odic.service.IAMUserDetailService;
import tech.evronor.etp.odic.service.OpenIDConnectService;
import tech.evronor.etp.stub.iam.IamStub;

class OpenIDConnectTest {
    static IamStub iam;
    static OpenIDConnectService service;
    static IAMUserDetailService users;
    static List<Object> events = new ArrayList<>();
    static List<HttpServer> outages = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the OS choose a free port; the client id and secret must match those given
        // to the services below.
        iam = IamStub.start(0, "example", "example-secret");
        service = new OpenIDConnectService(iam.baseUrl() + "/.well-known/openid-configuration",
                "example", "example-secret", "http://app.local/oauth2/oidc/callback");
        // Every published event is appended to events, so a test can look for the login success
        // event.
        service.setApplicationEventPublisher(events::add);
        users = new IAMUserDetailService(iam.baseUrl() + "/api/open/%s/user-info", "example");
    }

    @AfterAll
    static void stop() {
        iam.stop();
        outages.forEach(o -> o.stop(0));
    }

    /** Signs the user in at the authorize URL the service builds and returns the code of the redirect. */
    static String code(String user) throws Exception {
        // The stub has no login form; the added user parameter names who signs in, and state s1
        // must come back on the redirect.
        String url = service.loginUrl("s1", "n1") + "&user=" + user;
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        // HttpClient follows no redirects by default, so the 302 and its Location header stay
        // readable.
        String location = answer.headers().firstValue("Location").orElseThrow();
        assertThat(location).startsWith("http://app.local/oauth2/oidc/callback?code=").endsWith("&state=s1");
        // Captures the code value up to the next '&', e.g. "...callback?code=abc&state=s1" gives
        // "abc".
        return location.replaceAll(".*code=([^&]+).*", "$1");
    }

    /** A server that answers 503 once, as an IAM in a passing outage would, and then the body. */
    static String outage(String body) throws Exception {
        // getAndSet(false) returns true only on the first request, so that one gets 503 and every
        // later one gets 200 with the same body.
        AtomicBoolean down = new AtomicBoolean(true);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(down.getAndSet(false) ? 503 : 200, bytes.length);
            x.getResponseBody().write(bytes);
            x.close();
        });
        server.start();
        // Kept so stop() shuts the server down after all tests.
        outages.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static CacheableOpenIDConnectionAuthService auth(MockHttpServletRequest request, MockHttpServletResponse response) {
        // A new auth service for each call, bound to the given mock request and response, so any
        // cookie it writes lands in that response.
        return new CacheableOpenIDConnectionAuthService(service.jwtGenerator(), new CookieSettings(), request, response, users);
    }

    @Test
    void exchangesAOneTimeCodeForTheUser() throws Exception {
        assertThat(service.loginUrl()).startsWith(iam.baseUrl() + "/oauth2/authorize?response_type=code&client_id=example&");
        String code = code("alice");
        AuthUser user = service.login(code);
        assertThat(user.getUserName()).isEqualTo("alice");
        assertThat(user.getRoles()).containsExactly("admin");
        assertThat(user.getPermissions()).containsExactly("system:user");
        assertThat(user.getSex()).isEqualTo(AuthUser.Sex.FEMALE);
        assertThat(user.getToken()).isNotBlank();
        assertThat(user.getRefreshToken()).isNotBlank();
        // The identity check proves the event carries the very object login returned.
        assertThat(events).anyMatch(e -> e instanceof OpenIDConnectLoginSuccessEvent s && s.getAuthUser() == user);
        // A code works only once: the second exchange of the same code fails, as does a code the
        // stub never issued.
        assertThatThrownBy(() -> service.login(code)).isInstanceOf(RuntimeException.class);
        assertThatThrownBy(() -> service.login("unknown")).isInstanceOf(RuntimeException.class);
    }

    @Test
    void anIamDownAtStartIsDiscoveredWhenNeeded() throws Exception {
        // Fetches the stub's real discovery document so the outage server can serve it as is; the
        // endpoints inside still point at the stub.
        String discovery = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(iam.baseUrl()
                + "/.well-known/openid-configuration")).build(), HttpResponse.BodyHandlers.ofString()).body();
        // Construction succeeds even though the first discovery fetch would get 503.
        OpenIDConnectService late = new OpenIDConnectService(outage(discovery), "example", "example-secret", "http://app.local/oauth2/oidc/callback");
        late.setApplicationEventPublisher(events::add);
        // A token issued through the main service is resolved by late, so late found the endpoints
        // and keys after the outage.
        assertThat(late.user(service.login(code("alice")).getToken()).getUserName()).isEqualTo("alice");
        assertThat(late.logoutUrl()).isEqualTo(iam.baseUrl() + "/oauth2/logout?client_id=example");
    }

    MockHttpServletResponse callback(String from) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/oauth2/oidc/callback");
        request.setServerName("app.local");
        // Each callback signs bob in again, because codes cannot be reused.
        request.addParameter("code", code("bob"));
        // Encoded the same way the controller's login writes the cookie.
        request.setCookies(new Cookie("from", URLEncoder.encode(from, StandardCharsets.UTF_8)));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new CookieCallbackHanlder("http://app.local/home", service, auth(request, response), true).hanld(request, response);
        return response;
    }

    @Test
    void callbackHandlersLogInOrHandTheCodeToTheFront() throws Exception {
        MockHttpServletResponse response = callback("/page?x=1");
        // A relative from path is followed, and the token and refresh_token cookies are set.
        assertThat(response.getRedirectedUrl()).isEqualTo("/page?x=1");
        assertThat(response.getCookie("token").getValue()).isNotBlank();
        assertThat(response.getCookie("refresh_token").getValue()).isNotBlank();
        // A from URL on another host is not followed; the handler falls back to the home page.
        assertThat(callback("http://evil.example/x").getRedirectedUrl()).isEqualTo("http://app.local/home");

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addParameter("code", "c1");
        request.addParameter("state", "s1");
        MockHttpServletResponse front = new MockHttpServletResponse();
        new RedirctToFrontCallbackHanlder("http://front/login").hanld(request, front);
        // The front handler only forwards code and state as query parameters to the front login
        // page.
        assertThat(front.getRedirectedUrl()).isEqualTo("http://front/login?code=c1&state=s1");
    }

    @Test
    void cacheableAuthServiceResolvesTheUserFromItsCookies() throws Exception {
        AuthUser alice = service.login(code("alice"));
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setCookies(new Cookie("token", alice.getToken()));
        assertThat(auth(request, new MockHttpServletResponse()).user().getUserName()).isEqualTo("alice");

        MockHttpServletRequest stale = new MockHttpServletRequest();
        // "expired" is not a valid token, so resolving the user has to go through the
        // refresh_token cookie.
        stale.setCookies(new Cookie("token", "expired"), new Cookie("refresh_token", alice.getRefreshToken()));
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertThat(auth(stale, response).user().getUserName()).isEqualTo("alice");
        // The refresh writes a new token cookie, which differs from the original token.
        assertThat(response.getCookie("token").getValue()).isNotEqualTo(alice.getToken());

        // With no cookies at all, resolving the user is refused.
        assertThatThrownBy(() -> auth(new MockHttpServletRequest(), new MockHttpServletResponse()).user())
                .isInstanceOf(AuthorizationException.class);

        IAMUserDetailService afterOutage = new IAMUserDetailService(outage("{\"userName\":\"alice\"}") + "/api/open/%s/user-info", "example");
        // The first lookup meets the 503 and fails; the second succeeds, so the failure is not
        // remembered.
        assertThatThrownBy(() -> afterOutage.userByToken("t1")).isInstanceOf(AuthorizationException.class);
        assertThat(afterOutage.userByToken("t1").getUserName()).isEqualTo("alice");
    }
}
