/*
 * Binds the etp.oidc settings: discovery endpoint, client credentials, redirect target, cookie
 * settings, and how a successful login is handled. Two values are derived on each read. iam()
 * keeps only the scheme and authority of the discovery URL. getRedirectUrl() prefers an explicit
 * callback and otherwise builds one from the prefix.
 */
package tech.evronor.etp.starter.oidc;

import java.net.URI;

import lombok.Data;

import org.nutz.lang.Strings;
import org.springframework.boot.context.properties.ConfigurationProperties;

import tech.evronor.etp.auth.service.CookieSettings;

@Data
@ConfigurationProperties("etp.oidc")
public class OpenIDConnectConfigurationProperties {
    /**
     * 默认不开启OIDC
     */
    boolean enabled = false;

    /**
     * 发现端点
     */
    private String discoveryUrl;

    /**
     * 客户端ID
     */
    private String clientId;

    /**
     * 客户端密钥
     */
    private String clientSecret;

    /**
     * 回调地址
     * protocol://hostname&port
     */
    private String callbackPrefix;

    /**
     * 回掉地址
     */
    private String callback;

    /**
     * cookie设置
     */
    private CookieSettings cookieSettings = new CookieSettings();

    /**
     * OIDC 认证成功的处理页面
     */
    private String hanlderSuccessPage;

    /**
     * OIDC 成功回调 类型  默认是{@link Type#REDIRCT}
     */
    private Type callbackHanlderType = Type.REDIRCT;

    /**
     * 是否回退到登录前的页面 默认是true
     */
    private boolean backToPreLogin = true;

    /**
     * COOKIE makes the auto-configuration build a cookie-based callback handler, and REDIRCT makes
     * it build a redirect-to-front handler.
     */
    public enum Type {
        COOKIE,
        REDIRCT
    }

    /**
     * 从发现端点返回IAM地址
     */
    public String iam() {
        // URI.create throws IllegalArgumentException for a malformed address and
        // NullPointerException when discoveryUrl is unset.
        URI uri = URI.create(discoveryUrl);

        // The path, query and fragment are dropped. The authority keeps the host and any port.
        return String.format("%s://%s", uri.getScheme(), uri.getAuthority());
    }

    /**
     * 从回调前缀和地址 返回重定向地址
     */
    public String getRedirectUrl() {
        // A null or empty callback falls back to the prefix followed by /oauth2/oidc/callback, and
        // any non-empty callback is returned unchanged.
        return Strings.isEmpty(callback) ?
                String.format("%s/oauth2/oidc/callback", callbackPrefix) : callback;
    }
}
