/*
 * Token response from the IAM token endpoint, mapped from snake_case JSON; expiresIn is a
 * primitive, so a missing expires_in leaves it 0.
 */
package tech.evronor.etp.odic.domain;

import lombok.Data;

import org.nutz.json.JsonField;

/**
 * 授权码换取的令牌
 */
@Data
public class Token {
  @JsonField("access_token")
  private String accessToken;

  @JsonField("refresh_token")
  private String refreshToken;

  @JsonField("id_token")
  private String idToken;

  @JsonField("token_type")
  private String tokenType;

  @JsonField("expires_in")
  private long expiresIn;
}
