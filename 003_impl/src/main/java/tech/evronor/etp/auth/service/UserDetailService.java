/*
 * Stores users and finds them by name or by token for the auth services.
 */
package tech.evronor.etp.auth.service;

/**
 * 用户信息服务
 */
public interface UserDetailService {

    AuthUser userByName(String name);

    AuthUser userByToken(String token);

    void save(AuthUser user);
}
