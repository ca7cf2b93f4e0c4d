/*
 * Unchecked, so callers need no throws clause; HttpServletAuthService.user throws it when a token
 * has no valid subject or names no stored user.
 */
package tech.evronor.etp.auth;

/**
 * 身份认证失败: 未登录或令牌无效.
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthenticationException(String message) {
        super(message);
    }
}
