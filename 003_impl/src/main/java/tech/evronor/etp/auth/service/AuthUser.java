/*
 * Holds a logged-in user's identity, roles, permissions, profile and tokens. The user named
 * anonymous stands for a user who was not found.
 */
package tech.evronor.etp.auth.service;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * 登录用户
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthUser {

    private static final String ANONYMOUS = "anonymous";

    String userName;
    List<String> roles;
    List<String> permissions;
    String mobile;
    String fullName;
    String email;
    Sex sex;
    String avatar;
    String token;
    String refreshToken;
    NutMap extInfo;

    /**
     * 匿名用户, 表示没有找到用户
     */
    public static AuthUser anonymous() {
        // isAnonymous compares names only, so any user whose userName is literally anonymous also
        // counts as anonymous.
        return AuthUser.builder().userName(ANONYMOUS).build();
    }

    public boolean isAnonymous() {
        return Strings.equals(ANONYMOUS, userName);
    }

    public enum Sex {
        MALE,
        FEMALE,
        UNKNOWN
    }
}
