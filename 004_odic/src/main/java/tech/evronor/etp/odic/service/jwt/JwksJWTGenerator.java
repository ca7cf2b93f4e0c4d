/*
 * Builds a JWTDecoder whose verification keys come from a remote JWK set at jwksUri, loaded
 * through the Nimbus JWKSourceBuilder.
 */
package tech.evronor.etp.odic.service.jwt;

import com.nimbusds.jose.jwk.source.JWKSourceBuilder;

import java.net.MalformedURLException;
import java.net.URI;

import org.nutz.lang.Lang;

import tech.evronor.etp.auth.jwt.JWTDecoder;

/**
 * 以 IAM 在 jwks_uri 公布的密钥校验令牌
 */
public class JwksJWTGenerator extends JWTDecoder {

  public JwksJWTGenerator(String jwksUri) {
    super(JWKSourceBuilder.create(url(jwksUri)).build());
  }

  /**
   * Static because it runs inside the super(...) argument; a MalformedURLException is rethrown
   * unchecked by Lang.wrapThrow.
   */
  private static java.net.URL url(String jwksUri) {
    try {
      return URI.create(jwksUri).toURL();
    } catch (MalformedURLException e) {
      throw Lang.wrapThrow(e);
    }
  }
}
