/*
 * Hands the OpenID Connect callback to a front-end page by redirecting to loginPage with the
 * received code and state appended as query parameters.
 */
package tech.evronor.etp.odic.callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.AllArgsConstructor;

import org.nutz.lang.Lang;

@AllArgsConstructor
public class RedirctToFrontCallbackHanlder implements CallbackHanlder {
  private final String loginPage ;

  @Override
  public void hanld(HttpServletRequest request, HttpServletResponse response) {
    try {
      // A loginPage of "/login?x=1" already holds "?", so it becomes
      // "/login?x=1&code=...&state=...".
      response.sendRedirect(String.format(
        "%s%scode=%s&state=%s",
        loginPage,
        (loginPage.indexOf("?")>=0 ? "&" : "?"),
        code(request, response),
        state(request, response))
      );
    } catch (IOException e) {
      throw Lang.wrapThrow(e);
    }
  }
}
