/*
 * Holds the endpoint URLs from an OIDC discovery document; @JsonField binds each field to the
 * snake_case key used in the JSON.
 */
package tech.evronor.etp.odic.domain;

import lombok.Data;

import org.nutz.json.JsonField;

/**
 * OIDC 发现端点返回的各端点地址
 */
@Data
public class OpenIDConnectClient {
  @JsonField("authorization_endpoint")
  private String authorizationEndpoint;

  @JsonField("token_endpoint")
  private String tokenEndpoint;

  @JsonField("userinfo_endpoint")
  private String userinfoEndpoint;

  @JsonField("jwks_uri")
  private String jwksUri;

  @JsonField("end_session_endpoint")
  private String endSessionEndpoint;
}
