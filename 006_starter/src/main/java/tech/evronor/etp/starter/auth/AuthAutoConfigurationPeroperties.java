package tech.evronor.etp.starter.auth;

import com.nimbusds.jose.JWSAlgorithm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

import org.nutz.lang.Lang;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("etp.auth")
public class AuthAutoConfigurationPeroperties {

    /**
     * URI regexes that need no token; by default the OpenID Connect controller and the error page.
     */
    private List<String> withoutAuthenticationUrlRegulars = Lang.list("/oauth2/oidc/.*", "/error");

    private Jwt jwt = new Jwt();

    @Data
    public static class Jwt {
        /**
         * JWK set file, generated on first start when absent.
         */
        String keyStorePath = "jwks.json";
        Algorithm algorithm = Algorithm.RS256;
        /**
         * RSA key length in bits.
         */
        int keyLenght = 2048;
        /**
         * EC curve, used by the ES algorithms.
         */
        Curve curve = Curve.P_256;
        String keyID = "etp";
        TimeUnit unit = TimeUnit.HOURS;
        long term = 2;
        String issuer = "etp";
    }

    public enum Algorithm {
        RS256, RS384, RS512, PS256, PS384, PS512, ES256, ES384, ES512;

        public JWSAlgorithm getJwsAlgorithm() {
            return JWSAlgorithm.parse(name());
        }
    }

    @Getter
    @AllArgsConstructor
    public enum Curve {
        P_256(com.nimbusds.jose.jwk.Curve.P_256),
        P_384(com.nimbusds.jose.jwk.Curve.P_384),
        P_521(com.nimbusds.jose.jwk.Curve.P_521);

        private final com.nimbusds.jose.jwk.Curve origin;
    }
}
