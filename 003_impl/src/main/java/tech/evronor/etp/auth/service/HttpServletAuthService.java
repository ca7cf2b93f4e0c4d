/*
 * Implements login, current user and logout over a servlet request and response supplied by
 * subclasses, along with the user store, JWT encoder and decoder. login issues an access token and
 * a refresh token lasting twice as long, saves the user and writes both tokens as cookies. user
 * reads the token from a Bearer header or a cookie, verifies it, and loads the user named by its
 * subject. logout overwrites both cookies with a zero lifetime. cookieSettings is called on every
 * use, so an override is read afresh each time.
 */
package tech.evronor.etp.auth.service;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

import tech.evronor.etp.auth.AuthenticationException;
import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.jwt.JWTEncoder;

/**
 * 基于Servlet请求的认证服务: 令牌来自 Bearer 请求头或 cookie, 登录时写入 cookie.
 */
public abstract class HttpServletAuthService implements AuthService {

    private static final String BEARER = "Bearer ";

    public abstract HttpServletRequest getRequest();

    public abstract HttpServletResponse getResponse();

    public abstract UserDetailService userDetailService();

    /**
     * 为空时不签发令牌, 保留用户已有的令牌
     */
    public abstract JWTEncoder jwtEncoder();

    public abstract JWTDecoder jwtDecoder();

    public CookieSettings cookieSettings() {
        return new CookieSettings();
    }

    /**
     * The Authorization header wins over the cookie; a header without the exact "Bearer " prefix
     * falls back to the token cookie.
     */
    public String token() {
        String authorization = getRequest().getHeader("Authorization");
        if (authorization != null && authorization.startsWith(BEARER)) {
            return authorization.substring(BEARER.length()).trim();
        }
        return cookie(cookieSettings().getTokenName());
    }

    public String refreshToken() {
        return cookie(cookieSettings().getRefreshTokenName());
    }

    /**
     * 令牌中的用户名, 令牌无效或过期时为null
     */
    public String subject(String token) {
        // A blank or missing token returns null without calling the decoder.
        return Strings.isBlank(token) ? null : jwtDecoder().subject(token);
    }

    @Override
    public AuthUser login(AuthUser user) {
        JWTEncoder encoder = jwtEncoder();
        if (encoder != null) {
            user.setToken(encoder.encode(user.getUserName()));
            // Example: with a 10-minute term the refresh token lasts 20 minutes. Both tokens are
            // set on the passed user object, which is also returned.
            user.setRefreshToken(encoder.encode(user.getUserName(), encoder.getTerm() * 2));
        }
        // The user is saved before the cookies are written. With no encoder the user's existing
        // tokens are written, and a null token is skipped by writeCookie.
        userDetailService().save(user);
        writeCookie(cookieSettings().getTokenName(), user.getToken(), cookieSettings().getMaxAge());
        writeCookie(cookieSettings().getRefreshTokenName(), user.getRefreshToken(), cookieSettings().getMaxAge());
        return user;
    }

    @Override
    public AuthUser user() {
        String userName = subject(token());
        if (userName == null) {
            // A null subject covers a missing token, a bad signature, expiry and an unparseable
            // token alike.
            throw Lang.makeThrow(AuthenticationException.class, "用户未登录!");
        }
        AuthUser user = userDetailService().userByName(userName);
        if (user == null) {
            throw Lang.makeThrow(AuthenticationException.class, "用户不存在!");
        }
        return user;
    }

    @Override
    public void logout() {
        // An empty value with max age 0 tells the browser to drop the cookie; path and domain come
        // from the same settings that login uses, so the browser treats it as the same cookie.
        writeCookie(cookieSettings().getTokenName(), "", 0);
        writeCookie(cookieSettings().getRefreshTokenName(), "", 0);
    }

    private String cookie(String name) {
        Cookie[] cookies = getRequest().getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Cookies with a blank value are skipped, so a cleared cookie reads as no token;
                // the first non-blank cookie with that name wins.
                if (cookie.getName().equals(name) && Strings.isNotBlank(cookie.getValue())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    private void writeCookie(String name, String value, int maxAge) {
        // A null value writes nothing; this is how login handles a user with no token when no
        // encoder is set.
        if (value == null) {
            return;
        }
        CookieSettings settings = cookieSettings();
        Cookie cookie = new Cookie(name, value);
        cookie.setPath(settings.getPath());
        if (Strings.isNotBlank(settings.getDomain())) {
            cookie.setDomain(settings.getDomain());
        }
        cookie.setMaxAge(maxAge);
        cookie.setHttpOnly(settings.isHttpOnly());
        cookie.setSecure(settings.isSecure());
        getResponse().addCookie(cookie);
    }
}
