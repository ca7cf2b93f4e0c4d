package tech.evronor.etp.stub.iam;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Streams;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;

/**
 * STAND-IN: a small replacement for the IAM server, the identity and access service that the
 * OpenID Connect login (004_odic) signs in against, which can't be had here. It is no real
 * identity provider: one client, users and grants in memory, sign-in without a password (the
 * {@code user} parameter of authorize names who signs in). Codes and tokens are issued and checked
 * for real (RS256 JWTs with a key made at start).
 *
 * <p>It also stands in for the WeChat Work group robot webhook ({@code POST /cgi-bin/webhook/send?key=...}),
 * a server that can't be had here: it answers as the robot API does, prints each message and keeps
 * the last {@value #KEPT_MESSAGES} to read back at {@code GET /cgi-bin/webhook/messages}.
 *
 * <p>Start: {@code java -jar stubs/iam/target/etp-iam-stub-1.0.0-SNAPSHOT-exec.jar [port] [clientId] [clientSecret]}
 * (defaults 9000, example, example-secret).
 */
public class IamStub {

    static final long ACCESS_TTL = 3600;
    static final long REFRESH_TTL = 86400;
    static final int KEPT_MESSAGES = 100;

    final Store store = new Store();
    final String clientId;
    final String clientSecret;
    private final HttpServer server;
    private final RSAKey key;
    private final List<Route> routes = new ArrayList<>();
    /** code -> {user, redirect_uri} */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    /** access token -> refresh token */
    private final Map<String, String> refreshOf = new ConcurrentHashMap<>();
    private final Deque<NutMap> messages = new ConcurrentLinkedDeque<>();

    public static void main(String[] args) throws Exception {
        IamStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 9000,
                args.length > 1 ? args[1] : "example", args.length > 2 ? args[2] : "example-secret");
        System.out.printf("IAM stand-in on %s, client %s%n", stub.baseUrl(), stub.clientId);
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free one.
     */
    public static IamStub start(int port, String clientId, String clientSecret) throws IOException, JOSEException {
        return new IamStub(port, clientId, clientSecret);
    }

    private IamStub(int port, String clientId, String clientSecret) throws IOException, JOSEException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.key = new RSAKeyGenerator(2048).keyID("iam-" + R.UU16()).generate();
        oidc();
        new Portal(this).register();
        webhook();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::dispatch);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void oidc() {
        route("GET", "/.well-known/openid-configuration", c -> {
            String base = c.base();
            // OpenID Connect discovery makes response_types_supported, subject_types_supported and
            // id_token_signing_alg_values_supported required, and real providers publish them;
            // this one lists only the issuer and the endpoints.
            c.json(200, NutMap.NEW().addv("issuer", base)
                    .addv("authorization_endpoint", base + "/oauth2/authorize")
                    .addv("token_endpoint", base + "/oauth2/token")
                    .addv("userinfo_endpoint", base + "/oauth2/userinfo")
                    .addv("jwks_uri", base + "/oauth2/jwks")
                    .addv("end_session_endpoint", base + "/oauth2/logout"));
        });
        route("GET", "/oauth2/authorize", c -> {
            String user = Strings.sBlank(c.param("user"), "alice");
            String redirect = c.param("redirect_uri");
            if (!clientId.equals(c.param("client_id")) || !"code".equals(c.param("response_type")) || redirect == null) {
                c.json(400, error("invalid_request"));
            } else if (!store.users.containsKey(user)) {
                c.json(400, error("access_denied"));
            } else {
                String code = R.UU32();
                codes.put(code, new String[]{user, redirect});
                c.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code
                        + "&state=" + URLEncoder.encode(Strings.sNull(c.param("state")), StandardCharsets.UTF_8));
            }
        });
        route("POST", "/oauth2/token", c -> {
            // grant_type is never read, so a refresh_token grant, which real servers accept at
            // this endpoint, fails here as invalid_grant.
            String[] grant = codes.remove(Strings.sNull(c.param("code")));
            // Client credentials are read only from parameters. OAuth 2.0 servers must also accept
            // them through HTTP Basic, and a client that uses Basic gets invalid_client here.
            if (!clientId.equals(c.param("client_id")) || !clientSecret.equals(c.param("client_secret"))) {
                c.json(401, error("invalid_client"));
            } else if (grant == null || !grant[1].equals(c.param("redirect_uri"))) {
                c.json(400, error("invalid_grant"));
            } else {
                String access = issue(grant[0], sign(grant[0], "refresh", REFRESH_TTL));
                // No id_token is returned, although OpenID Connect requires one in the code flow's
                // token response; scope and nonce are never read either.
                c.json(200, NutMap.NEW().addv("access_token", access).addv("refresh_token", refreshOf.get(access))
                        .addv("token_type", "Bearer").addv("expires_in", ACCESS_TTL));
            }
        });
        route("GET", "/oauth2/userinfo", c -> {
            String token = Strings.sNull(c.header("Authorization")).replaceFirst("^Bearer ", "");
            JWTClaimsSet claims = verify(token, clientId);
            if (claims == null || !"access".equals(claims.getClaim("typ"))) {
                c.json(401, error("invalid_token"));
                return;
            }
            String user = claims.getSubject();
            NutMap u = store.users.get(user);
            c.json(200, NutMap.NEW().addv("sub", user).addv("nickname", u.get("fullName"))
                    .addv("email", u.get("email")).addv("phone_number", u.get("mobile"))
                    .addv("gender", u.get("sex")).addv("avatar", u.get("avatar"))
                    .addv("roles", store.roles(user)).addv("permissions", store.permissions(user))
                    .addv("token", token).addv("refreshToken", refreshOf.get(token)));
        });
        route("GET", "/oauth2/jwks", c -> c.send(200, "application/json", new JWKSet(key.toPublicJWK()).toString()));
        route("GET", "/oauth2/logout", c -> {
            String back = c.param("post_logout_redirect_uri");
            if (back != null) {
                c.redirect(back);
            } else {
                c.send(200, "text/plain", "signed out of " + c.param("client_id"));
            }
        });
        // A refresh token given here is exchanged for a new access token, as a refresh would.
        route("GET", "/api/open/([^/]+)/user-info", c -> {
            String token = c.param("token");
            JWTClaimsSet claims = verify(token, c.group(1));
            if (claims == null) {
                c.json(401, error("invalid_token"));
                return;
            }
            String user = claims.getSubject();
            String access = "refresh".equals(claims.getClaim("typ")) ? issue(user, token) : token;
            c.json(200, new NutMap(store.users.get(user)).addv("roles", store.roles(user))
                    .addv("permissions", store.permissions(user))
                    .addv("token", access).addv("refreshToken", refreshOf.get(access)));
        });
    }

    private void webhook() {
        route("POST", "/cgi-bin/webhook/send", c -> {
            // Any non-blank key is accepted and the body is not checked, unlike the real robot
            // webhook, which only takes the keys of existing robots.
            if (Strings.isBlank(c.param("key"))) {
                c.json(200, NutMap.NEW().addv("errcode", 93000).addv("errmsg", "invalid webhook url"));
                return;
            }
            NutMap message = Json.fromJson(NutMap.class, c.body);
            System.out.printf("[webhook key=%s] %s%n", c.param("key"), Json.toJson(message, JsonFormat.compact()));
            messages.addLast(message.addv("key", c.param("key")));
            while (messages.size() > KEPT_MESSAGES) {
                messages.removeFirst();
            }
            c.json(200, NutMap.NEW().addv("errcode", 0).addv("errmsg", "ok"));
        });
        route("GET", "/cgi-bin/webhook/messages", c -> c.json(200, messages));
    }

    private String issue(String user, String refresh) throws JOSEException {
        String access = sign(user, "access", ACCESS_TTL);
        refreshOf.put(access, refresh);
        return access;
    }

    String sign(String user, String type, long ttlSeconds) throws JOSEException {
        long now = System.currentTimeMillis();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
                new JWTClaimsSet.Builder().subject(user).issuer(baseUrl()).audience(clientId).claim("typ", type)
                        .jwtID(R.UU32()).issueTime(new Date(now)).expirationTime(new Date(now + ttlSeconds * 1000)).build());
        jwt.sign(new RSASSASigner(key));
        return jwt.serialize();
    }

    /**
     * The claims of a token this server signed for the client and that has not expired, else null.
     */
    JWTClaimsSet verify(String token, String client) {
        try {
            SignedJWT jwt = SignedJWT.parse(token);
            JWTClaimsSet claims = jwt.getJWTClaimsSet();
            boolean valid = jwt.verify(new RSASSAVerifier(key.toRSAPublicKey()))
                    && claims.getExpirationTime().after(new Date())
                    && claims.getAudience().contains(client) && clientId.equals(client)
                    && store.users.containsKey(claims.getSubject());
            return valid ? claims : null;
        } catch (Exception e) {
            return null;
        }
    }

    static NutMap error(String error) {
        return NutMap.NEW().addv("error", error);
    }

    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean pathFound = false;
            for (Route route : routes) {
                Matcher matcher = route.path().matcher(path);
                if (matcher.matches()) {
                    pathFound = true;
                    if (route.method().equals(exchange.getRequestMethod())) {
                        route.handler().handle(new Call(exchange, matcher));
                        return;
                    }
                }
            }
            new Call(exchange, null).json(pathFound ? 405 : 404, error("not found"));
        } catch (Exception e) {
            e.printStackTrace();
            new Call(exchange, null).json(500, error(String.valueOf(e.getMessage())));
        }
    }

    interface Handler {
        void handle(Call call) throws Exception;
    }

    record Route(String method, Pattern path, Handler handler) {
    }

    /**
     * One request: its path groups, query and form parameters, body, and the answer helpers.
     */
    static class Call {
        final HttpExchange exchange;
        final Matcher matcher;
        final NutMap params = new NutMap();
        String body;

        Call(HttpExchange exchange, Matcher matcher) throws IOException {
            this.exchange = exchange;
            this.matcher = matcher;
            parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                body = Streams.readAndClose(Streams.utf8r(in));
            }
            if (Strings.sNull(header("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        private void parse(String encoded) {
            for (String pair : Strings.sNull(encoded).split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        String group(int index) {
            return matcher.group(index);
        }

        String param(String name) {
            return params.getString(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String base() {
            return "http://" + header("Host");
        }

        void json(int status, Object value) throws IOException {
            send(status, "application/json", Json.toJson(value, JsonFormat.compact()));
        }

        void send(int status, String type, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                exchange.getResponseBody().write(bytes);
            }
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
        }
    }
}
