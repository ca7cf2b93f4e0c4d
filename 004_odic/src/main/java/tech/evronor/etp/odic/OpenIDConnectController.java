/*
 * Exposes the OIDC sign-in endpoints under /oauth2/oidc. Login redirects the browser to the IAM
 * authorize URL and, when backToPreLogin is on, first records the page to return to in a "from"
 * cookie. The IAM then redirects back to callback, which passes the request to the configured
 * CallbackHanlder. Logout ends the local session and then sends the browser to the IAM logout URL.
 * The token endpoint lets a front end exchange an authorization code for the signed-in user.
 */
package tech.evronor.etp.odic;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AllArgsConstructor;

import org.nutz.lang.Strings;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import tech.evronor.etp.auth.service.AuthService;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.odic.callback.CallbackHanlder;
import tech.evronor.etp.odic.service.OpenIDConnectService;

/**
 * OIDC 登录控制器
 */
@Controller
@RequestMapping("/oauth2/oidc")
@AllArgsConstructor
public class OpenIDConnectController {
  private final OpenIDConnectService openIDConnectService;
  private final CallbackHanlder callbackHanlder;
  private final AuthService authService;
  /**
   * When false, login never writes the from cookie, so the page before login is not recorded.
   */
  private final boolean backToPreLogin;

  /**
   * 跳转到 IAM 登录, 需要时把登录前的页面 (from 参数或 Referer) 记在 from cookie 中
   */
  @GetMapping("/login")
  public void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The from query parameter wins; if it is blank, the Referer header is used, and both may be
    // missing.
    String from = Strings.sBlank(request.getParameter("from"), request.getHeader("Referer"));
    if (backToPreLogin && Strings.isNotBlank(from)) {
      // URL-encoded so characters that are not allowed in a cookie value survive, e.g. "/page?x=1"
      // becomes "%2Fpage%3Fx%3D1"; path "/" makes the cookie reach /oauth2/oidc/callback.
      Cookie cookie = new Cookie("from", URLEncoder.encode(from, StandardCharsets.UTF_8));
      cookie.setPath("/");
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
    }
    // The cookie is added before the redirect so the Set-Cookie header goes out on the same 302.
    response.sendRedirect(openIDConnectService.loginUrl());
  }

  @GetMapping("/callback")
  public void callback(HttpServletRequest request, HttpServletResponse response) {
    callbackHanlder.hanld(request, response);
  }

  @GetMapping("/logout")
  public void logout(HttpServletResponse response) throws IOException {
    // Ends the local session first; the IAM logout URL only ends the session on the IAM side.
    authService.logout();
    response.sendRedirect(openIDConnectService.logoutUrl());
  }

  /**
   * 前端页面拿到授权码后换取登录用户
   */
  @GetMapping("/token")
  @ResponseBody
  public AuthUser token(@RequestParam("code") String code) {
    // The IAM exchanges the code for the user, then authService.login registers that user locally,
    // and the user is returned as the JSON body.
    return authService.login(openIDConnectService.login(code));
  }
}
