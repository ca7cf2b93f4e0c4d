/*
 * Builds the JWT-based authentication beans from the etp auth configuration properties. The
 * signing key is read from a key store file, and the file is generated first if it is absent. The
 * encoder and the decoder share that JWK bean and the configured key ID. An AuthService is made
 * only if a UserDetailService bean exists, and the token interceptor is made only if an
 * AuthService exists. This class is processed after OpenIDConnectAutoConfiguration.
 */
package tech.evronor.etp.starter.auth;

import com.nimbusds.jose.jwk.JWK;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.nutz.lang.Files;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

import tech.evronor.etp.auth.aop.TokenAuthInterceptor;
import tech.evronor.etp.auth.encode.PasswordMatcher;
import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.jwt.JWTEncoder;
import tech.evronor.etp.auth.jwt.Jwks;
import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.UserDetailService;
import tech.evronor.etp.auth.service.impl.DefaultAuthService;
import tech.evronor.etp.starter.oidc.OpenIDConnectAutoConfiguration;

@AutoConfiguration
@EnableConfigurationProperties(AuthAutoConfigurationPeroperties.class)
@AutoConfigureAfter({OpenIDConnectAutoConfiguration.class})
public class AuthAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    PasswordMatcher passwordMatcher() {
        // Fallback used only when no other PasswordMatcher bean exists; the anonymous body
        // overrides nothing, so all behaviour comes from PasswordMatcher itself.
        return new PasswordMatcher() {
        };
    }

    @Bean
    JWK jwk(final AuthAutoConfigurationPeroperties config) {
        // On first start there is no key store file, so a key is generated with the configured
        // algorithm, length, curve and key ID. Later starts find the file and skip this step, so
        // the same stored key keeps being used across restarts.
        if (Files.findFile(config.getJwt().getKeyStorePath()) == null) {
            Jwks.gen(config.getJwt().getKeyStorePath(), config.getJwt().getAlgorithm().getJwsAlgorithm(), config.getJwt().getKeyLenght(), config.getJwt().getCurve().getOrigin(), config.getJwt().getKeyID());
        }
        // Loading by key ID ties the JWK to the same ID that the encoder and decoder receive
        // below.
        return Jwks.load(config.getJwt().getKeyStorePath(), config.getJwt().getKeyID());
    }


    @Bean
    @ConditionalOnMissingBean
    JWTEncoder jwtEncoder(final AuthAutoConfigurationPeroperties config, final JWK jwk) {
        // Gets the same JWK and key ID as jwtDecoder, so tokens produced here are read back with
        // the matching key.
        return JWTEncoder.builder()
                .algorithm(config.getJwt().getAlgorithm().getJwsAlgorithm())
                .unit(config.getJwt().getUnit())
                .term(config.getJwt().getTerm())
                .issuer(config.getJwt().getIssuer())
                .jwk(jwk)
                .keyId(config.getJwt().getKeyID())
                .build();
    }

    @Bean
    @ConditionalOnMissingBean
    JWTDecoder jwtDecoder(final AuthAutoConfigurationPeroperties config, final JWK jwk) {
        return JWTDecoder.builder()
                .jwk(jwk)
                .keyId(config.getJwt().getKeyID())
                .build();
    }

    @Bean
    @ConditionalOnBean(UserDetailService.class)
    @ConditionalOnMissingBean
    AuthService authService(final UserDetailService userDetailService, final JWTEncoder jwtEncoder, final JWTDecoder jwtDecoder, final HttpServletRequest request, final HttpServletResponse response) {
        return new DefaultAuthService(jwtEncoder, jwtDecoder, userDetailService, request, response);
    }

    // Registered only when an AuthService bean is present. It is declared after authService, so
    // that its check sees the AuthService made here. The regex list names URLs that skip token
    // checks.
    @Bean
    @ConditionalOnBean(AuthService.class)
    TokenAuthInterceptor tokenAuthInterceptor(final AuthService authService, final AuthAutoConfigurationPeroperties configurationPeroperties) {
        return new TokenAuthInterceptor(authService, configurationPeroperties.getWithoutAuthenticationUrlRegulars());
    }
}
