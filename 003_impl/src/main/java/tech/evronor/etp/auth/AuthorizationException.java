/*
 * Unchecked, so callers need no throws clause; AuthService.optionalUser treats it the same as a
 * missing login.
 */
package tech.evronor.etp.auth;

/**
 * 授权失败: 没有权限进行操作.
 */
public class AuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthorizationException(String message) {
        super(message);
    }
}
