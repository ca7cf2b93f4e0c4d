/*
 * Hands the HttpServletAuthService base class its collaborators: the JWT encoder and decoder, the
 * user lookup, and the current servlet request and response. Each override returns a field that is
 * fixed when the object is built.
 */
package tech.evronor.etp.auth.service.impl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;

import tech.evronor.etp.auth.jwt.JWTDecoder;
import tech.evronor.etp.auth.jwt.JWTEncoder;
import tech.evronor.etp.auth.service.HttpServletAuthService;
import tech.evronor.etp.auth.service.UserDetailService;

/**
 * Lombok generates a constructor that takes jwtEncoder, jwtDecoder, userDetailService, request and
 * response in the order the fields are declared, so reordering the fields changes the
 * constructor's parameter order.
 */
@AllArgsConstructor
public class DefaultAuthService extends HttpServletAuthService {
    private final JWTEncoder jwtEncoder;
    private final JWTDecoder jwtDecoder;
    private final UserDetailService userDetailService;
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    @Override
    public HttpServletRequest getRequest() {
        return this.request;
    }

    @Override
    public HttpServletResponse getResponse() {
        return this.response;
    }

    @Override
    public UserDetailService userDetailService() {
        return this.userDetailService;
    }

    @Override
    public JWTEncoder jwtEncoder() {
        return this.jwtEncoder;
    }

    @Override
    public JWTDecoder jwtDecoder() {
        return this.jwtDecoder;
    }

}
