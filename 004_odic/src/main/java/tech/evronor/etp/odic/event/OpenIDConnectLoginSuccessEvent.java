/*
 * Spring application event that carries the AuthUser built after a successful userinfo call. The
 * user is also the event source.
 */
package tech.evronor.etp.odic.event;

import org.springframework.context.ApplicationEvent;

import tech.evronor.etp.auth.service.AuthUser;

public class OpenIDConnectLoginSuccessEvent extends ApplicationEvent {

  private static final long serialVersionUID = 1L;
  private AuthUser user;

  public OpenIDConnectLoginSuccessEvent(AuthUser user) {
    super(user);
    this.user = user;
  }

  public AuthUser getAuthUser() {
    return user;
  }
}
