/*
 * Contract for logging in, finding the current user and logging out, plus a lenient lookup of the
 * current user.
 */
package tech.evronor.etp.auth.service;

import java.util.Optional;

import tech.evronor.etp.auth.AuthenticationException;
import tech.evronor.etp.auth.AuthorizationException;

/**
 * 认证服务
 */
public interface AuthService {

    /**
     * 登录
     *
     * @return 带令牌的用户
     */
    AuthUser login(AuthUser user);

    /**
     * 当前用户, 未登录时抛出异常
     */
    AuthUser user();

    /**
     * 退出当前登录
     */
    void logout();

    /**
     * 当前用户, 未登录时为空
     */
    default Optional<AuthUser> optionalUser() {
        // Any authentication or authorization failure from user() becomes an empty Optional, as
        // does a null user; other exceptions still propagate.
        try {
            return Optional.ofNullable(user());
        } catch (AuthenticationException | AuthorizationException e) {
            return Optional.empty();
        }
    }
}
