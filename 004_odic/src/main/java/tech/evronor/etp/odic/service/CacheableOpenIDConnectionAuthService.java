/*
 * Resolves the current user for servlet requests from the token and refresh token that
 * HttpServletAuthService exposes. It uses the JWTDecoder, CookieSettings, request, response and
 * UserDetailService given to the constructor and returned by the accessors. user() prefers the
 * access token and falls back to tryRefreshToken when the access token has no subject. The refresh
 * path returns whatever the inherited login makes of the looked-up user.
 */
package tech.evronor.etp.odic.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import org.jspecify.annotations.NonNull;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;

import tech.evronor.etp.auth.AuthorizationException;
import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.jwt.JWTEncoder;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.CookieSettings;
import tech.evronor.etp.auth.service.HttpServletAuthService;
import tech.evronor.etp.auth.service.UserDetailService;

@AllArgsConstructor
public class CacheableOpenIDConnectionAuthService extends HttpServletAuthService {
  private final JWTDecoder jwtDecoder;
  private final CookieSettings cookieSettings;
  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private final UserDetailService  userDetailService;

  public HttpServletRequest  getRequest(){
    return request;
  }

  public HttpServletResponse getResponse(){
    return response;
  }

  public UserDetailService userDetailService() {
    return userDetailService;
  }

  public CookieSettings cookieSettings() {
    return cookieSettings;
  }

  public JWTEncoder jwtEncoder(){
    return null;
  }

  public AuthUser user() {
    String token=token();
    String refreshToken=refreshToken();
    if(Strings.isBlank(token) && Strings.isBlank(refreshToken) ) { //token 信息为空 表示未登录状态
      throw Lang.makeThrow(AuthorizationException.class,"用户未登录!");
    }
    // A blank subject for the access token sends control to tryRefreshToken. Otherwise the user is
    // looked up by the access token itself.
    String userName=subject(token);
    if(Strings.isBlank(userName)){
      return  tryRefreshToken(refreshToken);
    }
     return userDetailService().userByToken(token);
  }

  /**
   * Throws an AuthorizationException ("Token已过期") when the refresh token has no subject. Otherwise
   * it loads the user keyed by the refresh token and returns the result of the inherited login.
   */
  public AuthUser tryRefreshToken(@NonNull String refreshToken) {
    String userName=subject(refreshToken);
    if(Strings.isBlank(userName)){
      throw Lang.makeThrow(AuthorizationException.class,"Token已过期!");
    }
    AuthUser user=userDetailService().userByToken(refreshToken);
    return login(user);
  }

  public JWTDecoder jwtDecoder() {
    return jwtDecoder;
  }
}
