/*
 * Boots TestApp as a real HTTP server on a fixed free port and checks the starter end to end over
 * HTTP: token login and guarded controllers, APM events and monthly audit rows, exception replies
 * and webhook alerts, XSS escaping, and the actuator guard, chain health and pool metrics. The
 * static fields are set before the context starts and reach it through the DynamicPropertySource
 * method, so the port, key file and IAM stub stay fixed for the whole class. Every authenticated
 * call logs in again as bob. EVENTS is shared by all tests and never cleared, so lookups take the
 * newest match.
 */
package tech.evronor.etp.app;

import static org.assertj.core.api.Assertions.assertThat;
import static tech.evronor.etp.app.TestApp.EVENTS;
import static tech.evronor.etp.app.TestApp.send;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.TableName;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Times;
import org.nutz.lang.util.NutMap;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.apm.event.audit.AuditLog;
import tech.evronor.etp.starter.monitor.health.ChainHealthIndicator;
import tech.evronor.etp.stub.iam.IamStub;

@SpringBootTest(classes = TestApp.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.application.name=starter-test",
        "etp.auth.without-authentication-url-regulars=/login,/error",
        "etp.xss.path-exclude-patterns=/open/**",
        "management.endpoints.web.exposure.include=health,info,metrics",
        "management.endpoint.health.show-details=always",
        "etp.monitor.druid.enabled=true",
        "etp.monitor.http.enabled=true",
        "etp.monitor.chain.enabled=true",
        "etp.monitor.interval=1",
        "etp.monitor.security.ip-whitelist=127.0.0.1"})
class StarterTest {
    static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    // Found by binding port 0 and closing the socket, so DEFINED_PORT starts the server on a port
    // that was free a moment earlier; properties() passes it on as server.port.
    static final int PORT = TestApp.freePort();
    static final String APP = "http://127.0.0.1:" + PORT;
    // A directory unique to this run through nanoTime that does not exist yet; the first test
    // asserts that the starter wrote the key set there at start.
    static final File KEYS = new File(System.getProperty("java.io.tmpdir"), "etp-" + System.nanoTime() + "/jwks.json");
    // Started once when the class loads, before the context; only its webhook routes are used, and
    // the two webhook properties point at it with keys apm and exception.
    static final IamStub WEBHOOK = TestApp.iam();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("server.port", () -> PORT);
        registry.add("etp.auth.jwt.key-store-path", KEYS::getPath);
        // Two chain targets: self is this app, and gone is a newly found free port with nothing
        // listening, so the health test expects UP and OUT_OF_SERVICE.
        registry.add("etp.monitor.chain.services[0].name", () -> "self");
        registry.add("etp.monitor.chain.services[0].domain", () -> APP);
        registry.add("etp.monitor.chain.services[1].name", () -> "gone");
        registry.add("etp.monitor.chain.services[1].domain", () -> "http://127.0.0.1:" + TestApp.freePort());
        registry.add("etp.apm.listener.wechat.webhook", () -> WEBHOOK.baseUrl() + "/cgi-bin/webhook/send?key=apm");
        registry.add("etp.exception.listener.wechat.webhook", () -> WEBHOOK.baseUrl() + "/cgi-bin/webhook/send?key=exception");
    }

    @Autowired
    Dao dao;

    @Autowired
    ChainHealthIndicator chainHealth;

    // Logs in as bob for each call, so each request carries a newly issued token; the token field
    // of the login reply is the bearer value.
    String token() {
        HttpResponse<String> login = send("POST", APP + "/login?name=bob", null);
        assertThat(login.statusCode()).isEqualTo(200);
        return Lang.map(login.body()).getString("token");
    }

    HttpResponse<String> call(String method, String path, String json) {
        return send(method, APP + path, json, "Authorization", "Bearer " + token(), "Content-Type", "application/json", "User-Agent", CHROME);
    }

    // Only DemoController events are kept. reduce keeps the last one whose url matches, because
    // EVENTS holds every event of every earlier test, and orElseThrow fails the test when the call
    // published none.
    APMLog event(String url) {
        return EVENTS.stream().filter(e -> e.getClazz() == TestApp.DemoController.class).map(e -> e.getApmLog())
                .filter(l -> url.equals(l.getUrl())).reduce((a, b) -> b).orElseThrow();
    }

    @Test
    void tokenAuthenticationGuardsControllers() {
        assertThat(KEYS).exists();
        // /echo never calls the AuthService itself; /login (token()) matches the regex list.
        HttpResponse<String> anonymous = send("POST", APP + "/echo", "{}", "Content-Type", "application/json");
        // Without a token the guard answers 401, both as the HTTP status and as the code field of
        // the JSON body.
        assertThat(anonymous.statusCode()).isEqualTo(401);
        assertThat(Lang.map(anonymous.body()).getInt("code")).isEqualTo(401);
        assertThat(call("POST", "/echo", "{}").statusCode()).isEqualTo(200);
        HttpResponse<String> me = call("GET", "/me", null);
        assertThat(me.statusCode()).isEqualTo(200);
        assertThat(Lang.map(me.body()).getString("userName")).isEqualTo("bob");
    }

    @Test
    void apmPublishesTheCallAndAuditsTaggedOperations() {
        call("GET", "/me", null);
        APMLog log = event("/me");
        assertThat(log.getHttpMethod()).isEqualTo("GET");
        assertThat(log.getClientIp()).isEqualTo("127.0.0.1");
        // The header was sent as User-Agent but is recorded under the lower-cased name.
        assertThat(log.getHeaders()).containsEntry("user-agent", CHROME);
        assertThat(log.getActionDuration()).isPositive();
        // getBrower is the getter as APMLog spells it; Chrome is detected from the CHROME agent
        // string.
        assertThat(log.getBrower()).isEqualTo("Chrome");
        assertThat(log.isException()).isFalse();
        // A one-element array, because the lambda below cannot assign a local variable.
        List<AuditLog>[] rows = new List[1];
        // Audit rows sit in a table picked by a six-digit year-and-month suffix, so the query runs
        // inside TableName.run with the current month's value.
        TableName.run(Times.format("yyyyMM", Times.now()), () -> rows[0] = dao.query(AuditLog.class, Cnd.where("url", "=", "/me")));
        // The tag column holds the @Tag description of DemoController, and operating holds the
        // @Operation summary of /me.
        assertThat(rows[0]).isNotEmpty().allMatch(r -> r.getTag().equals("演示") && r.getOperating().equals("当前用户"));
    }

    @Test
    void exceptionsAnswerTheirStatusAndUnexpectedOnesReachTheWebhook() {
        HttpResponse<String> biz = call("GET", "/biz", null);
        // A BizException answers 500 with the formatted pattern as its message, pen filled in for
        // %s.
        assertThat(biz.statusCode()).isEqualTo(500);
        assertThat(Lang.map(biz.body()).getString("message")).isEqualTo("库存不足: pen");
        // A blank name fails @NotBlank and gives 400; the AuthorizationException of /forbidden
        // gives 403.
        assertThat(call("POST", "/valid", "{\"name\":\"\"}").statusCode()).isEqualTo(400);
        assertThat(call("GET", "/forbidden", null).statusCode()).isEqualTo(403);

        HttpResponse<String> boom = call("GET", "/boom", null);
        assertThat(boom.statusCode()).isEqualTo(500);
        // An unexpected exception answers 500 with code 999, and only this case is looked for at
        // the webhook.
        assertThat(Lang.map(boom.body()).getInt("code")).isEqualTo(999);
        APMLog log = event("/boom");
        assertThat(log.isException()).isTrue();
        assertThat(log.getType()).isEqualTo(IllegalStateException.class.getName());
        assertThat(log.getMessage()).isEqualTo("boom");
        assertThat(log.getActionDuration()).isPositive();
        // Reads back what the stub kept; each kept message carries the key it was posted with,
        // which tells the APM alert from the exception alert.
        List<NutMap> messages = Json.fromJsonAsList(NutMap.class, send("GET", WEBHOOK.baseUrl() + "/cgi-bin/webhook/messages", null).body());
        assertThat(messages).anyMatch(m -> m.getString("key").equals("apm") && Json.toJson(m).contains("/boom"));
        assertThat(messages).anyMatch(m -> m.getString("key").equals("exception") && Json.toJson(m).contains("IllegalStateException"));
    }

    @Test
    void xssEscapesBodiesAndFormsUnlessIgnoredOrExcluded() {
        String bold = "{\"text\":\"<b>\"}";
        // Input escaping turns <b> into an entity. Only lt;b is checked, so the test holds whether
        // or not the reply escapes the ampersand again.
        assertThat(call("POST", "/echo", bold).body()).doesNotContain("<b>").contains("lt;b");
        // Form fields go through the binder editor rather than Jackson, but they follow the same
        // rule.
        assertThat(send("POST", APP + "/form", "text=<b>", "Authorization", "Bearer " + token(),
                "Content-Type", "application/x-www-form-urlencoded").body()).doesNotContain("<b>").contains("lt;b");
        // /raw opts out with @XssIgnore and /open/echo through the path exclusion, so both give
        // back the exact body.
        assertThat(call("POST", "/raw", bold).body()).isEqualTo(bold);
        assertThat(call("POST", "/open/echo", bold).body()).isEqualTo(bold);
    }

    @Test
    void monitorGuardsActuatorAndReportsPoolsAndChain() {
        assertThat(send("GET", APP + "/actuator/health", null, "X-Forwarded-For", "203.0.113.9").statusCode()).isEqualTo(403);
        // A round now that the app answers; the one run at start found it not yet listening.
        chainHealth.healthCheckTask();
        HttpResponse<String> health = send("GET", APP + "/actuator/health", null);
        // One service being out of service turns the chain component DOWN and the whole health
        // reply into a 503.
        assertThat(health.statusCode()).isEqualTo(503);
        NutMap chain = Lang.map(health.body()).getAs("components", NutMap.class).getAs("chain", NutMap.class);
        assertThat(chain.getString("status")).isEqualTo("DOWN");
        NutMap services = chain.getAs("details", NutMap.class);
        assertThat(services.getAs("self", NutMap.class).getString("status")).isEqualTo("UP");
        assertThat(services.getAs("gone", NutMap.class).getString("status")).isEqualTo("OUT_OF_SERVICE");
        String metrics = send("GET", APP + "/actuator/metrics", null).body();
        // The Druid pool, the generic JDBC pool and the Apache HttpClient pool behind the
        // RestTemplate all publish metrics.
        assertThat(metrics).contains("druid.connections.active", "jdbc.connections.active", "httpcomponents.httpclient.pool.total.max");
    }
}
