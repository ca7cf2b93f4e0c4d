/*
 * Supplies the beans and controller that the starter tests run against, plus static helpers the
 * tests call directly: a free-port finder, an IamStub launcher and a plain JDK HTTP sender. The
 * anonymous listener bean appends every APM event the context publishes to EVENTS, which is how
 * StarterTest inspects them. Each DemoController endpoint exercises one starter path: login and
 * current user, JSON and form echo, the XSS opt-out, validation, and business, authorization and
 * unexpected exceptions.
 */
package tech.evronor.etp.app;

import com.alibaba.druid.pool.DruidDataSource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.jspecify.annotations.NonNull;
import org.nutz.dao.Dao;
import org.nutz.dao.impl.NutDao;
import org.nutz.lang.Lang;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.apm.APMLog;
import tech.evronor.etp.apm.event.APMEvent;
import tech.evronor.etp.apm.event.APMEventListener;
import tech.evronor.etp.auth.AuthorizationException;
import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.UserDetailService;
import tech.evronor.etp.auth.service.impl.InMemoryUserDetailService;
import tech.evronor.etp.starter.exception.BizException;
import tech.evronor.etp.stub.iam.IamStub;
import tech.evronor.etp.web.xss.XssIgnore;

/**
 * An app as a user of the starter writes it: it supplies the user store (when OpenID Connect is
 * off), a Druid DataSource with a Nutz Dao, a pooled RestTemplate and a controller. The APM event
 * list is the tests' own window on what the starter publishes.
 */
@SpringBootApplication
public class TestApp {
    /**
     * Written by request threads through the listener and read by test threads, hence the
     * copy-on-write list; nothing ever removes entries.
     */
    static final List<APMEvent> EVENTS = new CopyOnWriteArrayList<>();

    /**
     * Made only when etp.oidc.enabled is false or absent; with OpenID Connect on, no in-memory
     * user store is created.
     */
    @Bean
    @ConditionalOnProperty(name = "etp.oidc.enabled", havingValue = "false", matchIfMissing = true)
    UserDetailService userDetailService() {
        return new InMemoryUserDetailService();
    }

    /**
     * Druid's init opens the pool when the bean is made, and close shuts it down with the context.
     */
    @Bean(initMethod = "init", destroyMethod = "close")
    DruidDataSource dataSource() {
        DruidDataSource dataSource = new DruidDataSource();
        // nanoTime gives each context a new in-memory H2 database; DB_CLOSE_DELAY=-1 keeps it
        // alive while no connection is open.
        dataSource.setUrl("jdbc:h2:mem:app" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        return dataSource;
    }

    @Bean
    Dao dao(DataSource dataSource) {
        return new NutDao(dataSource);
    }

    @Bean
    PoolingHttpClientConnectionManager connectionManager() {
        return new PoolingHttpClientConnectionManager();
    }

    @Bean
    RestTemplate restTemplate(PoolingHttpClientConnectionManager manager) {
        // The RestTemplate sends through Apache HttpClient 5 using the pooled manager above.
        return new RestTemplate(new HttpComponentsClientHttpRequestFactory(HttpClients.custom().setConnectionManager(manager).build()));
    }

    /**
     * The app's own listener, written as APMEventListener's javadoc shows; the starter's audit
     * listener still comes beside it.
     */
    @Bean
    APMEventListener apmEvents() {
        return new APMEventListener() {
            @Override
            public void onApplicationEvent(@NonNull APMEvent event) {
                // Keeps the base listener's handling of the event before recording it for the
                // tests.
                super.onApplicationEvent(event);
                EVENTS.add(event);
            }

            @Override
            public void handleAPMLog(APMLog log) {
            }
        };
    }

    record Text(String text) {
    }

    record Item(@NotBlank String name) {
    }

    @RestController
    @Tag(name = "demo", description = "演示")
    static class DemoController {
        final AuthService authService;

        DemoController(AuthService authService) {
            this.authService = authService;
        }

        @PostMapping("/login")
        AuthUser login(@RequestParam String name) {
            // Every user logs in with the single role user; the returned AuthUser carries the
            // token that StarterTest reads.
            return authService.login(AuthUser.builder().userName(name).roles(List.of("user")).build());
        }

        @GetMapping("/me")
        @Operation(summary = "当前用户")
        AuthUser me() {
            return authService.user();
        }

        /**
         * One handler on two paths, so the path exclusion set in StarterTest is the only
         * difference between them.
         */
        @PostMapping({"/echo", "/open/echo"})
        Text echo(@RequestBody Text text) {
            return text;
        }

        @XssIgnore
        @PostMapping("/raw")
        Text raw(@RequestBody Text text) {
            return text;
        }

        @PostMapping("/form")
        Text form(@RequestParam String text) {
            // The text parameter is bound through the String editor of XssInitBinder before it
            // reaches this method.
            return new Text(text);
        }

        @PostMapping("/valid")
        Item valid(@Valid @RequestBody Item item) {
            return item;
        }

        @GetMapping("/biz")
        void biz() {
            throw BizException.create("库存不足: %s", "pen");
        }

        @GetMapping("/forbidden")
        void forbidden() {
            // Lang.makeThrow builds the AuthorizationException with its message; StarterTest
            // expects a 403 for it.
            throw Lang.makeThrow(AuthorizationException.class, "no access");
        }

        @GetMapping("/boom")
        void boom() {
            throw new IllegalStateException("boom");
        }
    }

    static int freePort() {
        // Port 0 lets the system pick a free port; the socket is closed on return, so the number
        // only reports a port that was free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            // Checked exceptions are rethrown unchecked, so callers need no throws clause.
            throw Lang.wrapThrow(e);
        }
    }

    static IamStub iam() {
        try {
            // Port 0 gives the stub a free port; example and example-secret are its client id and
            // secret.
            return IamStub.start(0, "example", "example-secret");
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Sends a request without following redirects; headers are name, value pairs.
     */
    static HttpResponse<String> send(String method, String url, String body, String... headers) {
        // A null body sends no body at all; any other string is sent as it is.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as name, value pairs; an odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        try {
            // A new JDK HttpClient is made per call; its default policy does not follow redirects,
            // so 302 replies come back unchanged.
            return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw Lang.wrapThrow(e);
        }
    }
}
