/*
 * Contract for handling the IAM redirect back to the callback endpoint; the default methods read
 * the code and state query parameters and return null when they are absent.
 */
package tech.evronor.etp.odic.callback;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * OIDC 授权回调的处理器
 */
public interface CallbackHanlder {

  void hanld(HttpServletRequest request, HttpServletResponse response);

  /**
   * 授权码
   */
  default String code(HttpServletRequest request, HttpServletResponse response) {
    return request.getParameter("code");
  }

  /**
   * 登录时带出的状态
   */
  default String state(HttpServletRequest request, HttpServletResponse response) {
    return request.getParameter("state");
  }
}
