/*
 * Finishes an OpenID Connect callback with cookie-based login. The authorization code from the
 * request is exchanged through OpenIDConnectService for an AuthUser, and that user is passed to
 * AuthService.login before the browser is redirected. The redirect target is the "from" cookie
 * when backToPreLogin is set and isLocalTarget accepts it, and loginSuccessUrl otherwise.
 * isLocalTarget also reads loginSuccessUrl, so that URL's host counts as an allowed destination.
 */
package tech.evronor.etp.odic.callback;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;

import lombok.AllArgsConstructor;

import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.log.Logs;

import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.odic.service.OpenIDConnectService;

/**
 * 使用Cookie方式登录
 * 登录成功后,重定向到 登录前的页面
 */
@AllArgsConstructor
public class CookieCallbackHanlder implements CallbackHanlder {
  private final String loginSuccessUrl ;
  private final OpenIDConnectService openIDConnectService;
  private final AuthService authService;
  private final boolean backToPreLogin;

  @Override
  public void hanld(HttpServletRequest request, HttpServletResponse response) {
    AuthUser user=openIDConnectService.login(code(request, response));
    Logs.get().debugf("login user: %s", Json.toJson(user));
    // A null, empty or anonymous result stops here with an exception, before authService.login, so
    // no login is recorded for it.
    if(Lang.isEmpty(user) || user.isAnonymous()){
      throw Lang.makeThrow("login fail user is null");
    }
    try {
      authService.login(user);
      String from=from(request);
      // The cookie value is URL-decoded as UTF-8 only when backToPreLogin is on. A null target
      // falls through to loginSuccessUrl below.
      String target=Lang.isNotEmpty(from) && backToPreLogin ? URLDecoder.decode(from,"UTF-8"):null;
        response.sendRedirect(target!=null && isLocalTarget(target, request) ? target:loginSuccessUrl);
    } catch (IOException e) {
      throw Lang.wrapThrow(e);
    }
  }

  /**
   * Returns the first cookie named "from" (name compared ignoring case) that has a non-blank
   * value. If only blank ones exist, it returns the last blank value, and it returns null when
   * there are no cookies or no match.
   */
  public String from(HttpServletRequest request){
    String from=null;
    Cookie[] cookies=request.getCookies();
    if(cookies!=null) {
      for (Cookie ele : cookies) {
        if (Strings.equalsIgnoreCase(ele.getName(), "from")) {
          from = ele.getValue();
          if (Strings.isNotBlank(from)) {
            return from;
          }
        }
      }
    }
    return  from;
  }

  private boolean isLocalTarget(String target, HttpServletRequest request) {
    try {
      URI uri = new URI(target);
      // A target such as "/orders?id=1" has neither a scheme nor an authority, so it stays on this
      // server and is accepted.
      if (uri.getScheme() == null && uri.getRawAuthority() == null) {
        return true;
      }
      String host = uri.getHost();
      // Opaque URIs such as "mailto:..." have no host and are refused. After this check, only the
      // http and https schemes can pass.
      if (host == null) {
        return false;
      }
      if (uri.getScheme() != null && !"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
        return false;
      }
      if (host.equalsIgnoreCase(request.getServerName())) {
        return true;
      }
      // An absolute target is accepted when its host equals the request's server name, or else the
      // host of loginSuccessUrl. If loginSuccessUrl does not parse, control lands in the catch and
      // the target is rejected.
      String successHost = loginSuccessUrl == null ? null : new URI(loginSuccessUrl).getHost();
      return successHost != null && host.equalsIgnoreCase(successHost);
    } catch (URISyntaxException e) {
      return false;
    }
  }
}
