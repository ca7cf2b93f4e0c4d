/*
 * Builds JWTs carrying subject, issuer, a random id, and issue and expiry times, then signs them
 * with the configured key and algorithm. keyId goes into the header so the decoder can pick the
 * key. The one-argument encode uses the configured term.
 */
package tech.evronor.etp.auth.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.factories.DefaultJWSSignerFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import org.nutz.lang.Lang;

/**
 * 签发JWT, 有效期为 term 个 unit.
 */
@Getter
@Builder
public class JWTEncoder {
    private final JWSAlgorithm algorithm;
    private final TimeUnit unit;
    private final long term;
    private final String issuer;
    private final JWK jwk;
    private final String keyId;

    public String encode(String subject) {
        return encode(subject, term);
    }

    /**
     * 签发 term 个 unit 后过期的令牌
     */
    public String encode(String subject, long term) {
        Date now = new Date();
        // Example: with unit MINUTES and term 10 the expiry is 600000 ms after now; a negative
        // term, such as -1 in the tests, makes a token that is already expired.
        JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(subject)
                .issuer(issuer)
                .jwtID(UUID.randomUUID().toString())
                .issueTime(now)
                .expirationTime(new Date(now.getTime() + unit.toMillis(term)))
                .build();
        SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(algorithm).keyID(keyId).build(), claims);
        try {
            // DefaultJWSSignerFactory picks an RSA or EC signer from the JWK's type; a key that
            // does not suit the algorithm raises JOSEException, which is rethrown unchecked.
            jwt.sign(new DefaultJWSSignerFactory().createJWSSigner(jwk, algorithm));
        } catch (JOSEException e) {
            throw Lang.wrapThrow(e);
        }
        return jwt.serialize();
    }
}
