/*
 * Verifies JWT signatures against a key set with Nimbus's DefaultJWTProcessor, accepting the
 * signature algorithm families and choosing the key by the token's kid. The public constructor
 * wraps the public half of one key in an immutable set, and subject returns the sub claim, or null
 * on any failure.
 */
package tech.evronor.etp.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.text.ParseException;
import java.util.HashSet;

import lombok.Builder;

/**
 * 校验JWT的签名和有效期, 给出令牌中的用户名.
 */
public class JWTDecoder {
    private final DefaultJWTProcessor<SecurityContext> processor = new DefaultJWTProcessor<>();

    /**
     * keyId is the id the key already carries; tokens are matched to it by the kid in their header.
     */
    @Builder
    public JWTDecoder(JWK jwk, String keyId) {
        // Only the public part of the key is kept, so a key loaded with its private part can be
        // passed in while verification holds just the public half.
        this(new ImmutableJWKSet<>(new JWKSet(jwk.toPublicJWK())));
    }

    /**
     * 以给定的密钥来源校验, 令牌头中的kid选择密钥
     */
    protected JWTDecoder(JWKSource<SecurityContext> keySource) {
        // The processor also checks the exp claim, so an expired token raises BadJOSEException and
        // subject returns null, as the tests with a negative term show.
        processor.setJWSKeySelector(new JWSVerificationKeySelector<>(new HashSet<>(JWSAlgorithm.Family.SIGNATURE), keySource));
    }

    /**
     * @return 用户名, 签名不符、已过期或无法解析时为null
     */
    public String subject(String token) {
        try {
            return processor.process(token, null).getSubject();
        } catch (ParseException | BadJOSEException | JOSEException e) {
            return null;
        }
    }
}
