/*
 * Exercises the auth module with keys generated into a temporary directory. It covers RSA and EC
 * signing and verification; rejection of expired, altered and foreign tokens; DefaultAuthService
 * login with cookie and Bearer lookup; the interceptor's URI exemptions; and password encoding.
 * The helpers key, encoder and decoder build a fresh key file, a 10-minute encoder and a matching
 * decoder, all with key id k1.
 */
package tech.evronor.etp.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;

import jakarta.servlet.http.Cookie;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

import tech.evronor.etp.auth.aop.TokenAuthInterceptor;
import tech.evronor.etp.auth.encode.PasswordMatcher;
import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.jwt.JWTEncoder;
import tech.evronor.etp.auth.jwt.Jwks;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.UserDetailService;
import tech.evronor.etp.auth.service.impl.DefaultAuthService;
import tech.evronor.etp.auth.service.impl.InMemoryUserDetailService;

class AuthTest {

    @TempDir
    Path dir;

    JWK key(String name, JWSAlgorithm algorithm) {
        String path = dir.resolve(name).toString();
        // The key length 2048 is used only for RSA and the P-256 curve only for EC, so one helper
        // serves both algorithm kinds.
        Jwks.gen(path, algorithm, 2048, Curve.P_256, "k1");
        return Jwks.load(path, "k1");
    }

    JWTEncoder encoder(JWK jwk, JWSAlgorithm algorithm) {
        return JWTEncoder.builder().algorithm(algorithm).unit(TimeUnit.MINUTES).term(10)
                .issuer("etp").jwk(jwk).keyId("k1").build();
    }

    JWTDecoder decoder(JWK jwk) {
        return JWTDecoder.builder().jwk(jwk).keyId("k1").build();
    }

    @Test
    void generatedRsaAndEcKeysSignAndVerify() {
        for (JWSAlgorithm algorithm : List.of(JWSAlgorithm.RS256, JWSAlgorithm.ES256)) {
            JWK jwk = key(algorithm.getName(), algorithm);
            // The loaded key keeps its private part because the file was written with it; the same
            // key signs, and its public half verifies.
            assertThat(jwk.isPrivate()).isTrue();
            assertThat(jwk.getKeyID()).isEqualTo("k1");
            assertThat(decoder(jwk).subject(encoder(jwk, algorithm).encode("bob"))).isEqualTo("bob");
        }
    }

    @Test
    void expiredTamperedOrForeignTokensGiveNoSubject() {
        JWK jwk = key("a", JWSAlgorithm.RS256);
        JWTEncoder encoder = encoder(jwk, JWSAlgorithm.RS256);
        JWTDecoder decoder = decoder(jwk);
        // A term of -1 minute puts the expiry a minute before now, so the token is already
        // expired.
        assertThat(decoder.subject(encoder.encode("bob", -1))).isNull();
        // The payload is swapped for one naming alice with a far expiry while the original header
        // and signature are kept, so the signature no longer matches.
        String[] parts = encoder.encode("bob").split("\\.");
        String alice = java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"alice\",\"exp\":9999999999}".getBytes());
        assertThat(decoder.subject(parts[0] + "." + alice + "." + parts[2])).isNull();
        // A second key with the same id k1 signs a token; the kid matches, but the first key's
        // decoder must still refuse it because the signature does not verify.
        JWK other = key("b", JWSAlgorithm.RS256);
        assertThat(decoder.subject(encoder(other, JWSAlgorithm.RS256).encode("bob"))).isNull();
        // Text that is not a JWT makes parsing fail inside subject, which returns null.
        assertThat(decoder.subject("not a token")).isNull();
    }

    @Test
    void defaultAuthServiceLogsInAndResolvesTheUserFromItsToken() {
        JWK jwk = key("a", JWSAlgorithm.ES256);
        JWTEncoder encoder = encoder(jwk, JWSAlgorithm.ES256);
        UserDetailService users = new InMemoryUserDetailService();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // Login with a fresh request and a mock response: the returned user carries a token, and
        // the response gets both token cookies.
        AuthUser user = new DefaultAuthService(encoder, decoder(jwk), users, new MockHttpServletRequest(), response)
                .login(AuthUser.builder().userName("bob").build());
        assertThat(user.getToken()).isNotBlank();
        Cookie cookie = response.getCookie("token");
        assertThat(cookie.getValue()).isEqualTo(user.getToken());
        assertThat(response.getCookie("refresh_token")).isNotNull();

        MockHttpServletRequest withCookie = new MockHttpServletRequest();
        withCookie.setCookies(cookie);
        // A new service whose request carries only the token cookie resolves the same user name.
        // With the Bearer header it returns the very object saved at login, so the in-memory store
        // hands back what it was given.
        assertThat(new DefaultAuthService(encoder, decoder(jwk), users, withCookie, response).user().getUserName()).isEqualTo("bob");
        MockHttpServletRequest withBearer = new MockHttpServletRequest();
        withBearer.addHeader("Authorization", "Bearer " + user.getToken());
        assertThat(new DefaultAuthService(encoder, decoder(jwk), users, withBearer, response).user()).isSameAs(user);

        DefaultAuthService anonymous = new DefaultAuthService(encoder, decoder(jwk), users, new MockHttpServletRequest(), response);
        // A request with neither header nor cookie throws on user(), while optionalUser turns the
        // same failure into an empty result.
        assertThatThrownBy(anonymous::user).isInstanceOf(AuthenticationException.class);
        assertThat(anonymous.optionalUser()).isEmpty();
    }

    /**
     * Empty public method that exists only so a HandlerMethod can be built, since the interceptor
     * checks only HandlerMethod handlers.
     */
    public void handle() {
    }

    @Test
    void tokenInterceptorLetsMatchingUrisThroughAndRefusesOthers() throws Exception {
        JWK jwk = key("a", JWSAlgorithm.RS256);
        // The service's own mock request has no token, so any URI that needs authentication
        // throws; the interceptor uses the request given to preHandle only for its URI.
        // /oauth2/oidc/login matches the second pattern and passes.
        TokenAuthInterceptor interceptor = new TokenAuthInterceptor(new DefaultAuthService(encoder(jwk, JWSAlgorithm.RS256),
                decoder(jwk), new InMemoryUserDetailService(), new MockHttpServletRequest(), new MockHttpServletResponse()),
                List.of("/login", "/oauth2/oidc/.*"));
        HandlerMethod handler = new HandlerMethod(this, AuthTest.class.getMethod("handle"));
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertThat(interceptor.preHandle(new MockHttpServletRequest("GET", "/oauth2/oidc/login"), response, handler)).isTrue();
        assertThatThrownBy(() -> interceptor.preHandle(new MockHttpServletRequest("GET", "/me"), response, handler))
                .isInstanceOf(AuthenticationException.class);
    }

    @Test
    void passwordMatcherMatchesItsOwnEncodingOnly() {
        // An empty anonymous class is enough, because every PasswordMatcher method has a default.
        PasswordMatcher matcher = new PasswordMatcher() {
        };
        String encoded = matcher.encode("s3cret");
        // Two encodings of the same password differ because each draws a new random salt, yet
        // either one matches that password.
        assertThat(encoded).isNotEqualTo(matcher.encode("s3cret"));
        assertThat(matcher.matches("s3cret", encoded)).isTrue();
        assertThat(matcher.matches("other", encoded)).isFalse();
    }
}
