/*
 * Holds the names and attributes of the token and refresh token cookies; the defaults give token
 * and refresh_token at path /, HTTP-only, not secure, lasting only the browser session.
 */
package tech.evronor.etp.auth.service;

import lombok.Data;

/**
 * 令牌cookie的设置, 绑定自 etp.oidc.cookie-settings.
 */
@Data
public class CookieSettings {
    private String tokenName = "token";
    private String refreshTokenName = "refresh_token";
    private String path = "/";
    private String domain;
    /**
     * 秒, 负数表示浏览器关闭即失效
     */
    private int maxAge = -1;
    private boolean httpOnly = true;
    private boolean secure = false;
}
