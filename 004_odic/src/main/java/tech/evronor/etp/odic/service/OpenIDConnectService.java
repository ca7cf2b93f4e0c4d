/*
 * Client for an OpenID Connect provider. The constructor fetches the discovery document, and the
 * endpoint methods read from it through getClient. A login starts with loginUrl sending the
 * browser to the authorization endpoint; on the callback, login(code) exchanges the code at the
 * token endpoint and reads claims from the userinfo endpoint. A successful userinfo call publishes
 * OpenIDConnectLoginSuccessEvent, so setApplicationEventPublisher must run before user does, as
 * Spring arranges for ApplicationEventPublisherAware beans.
 */
package tech.evronor.etp.odic.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.nutz.http.Header;
import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Log;
import org.nutz.log.Logs;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.lang.NonNull;

import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.odic.domain.OpenIDConnectClient;
import tech.evronor.etp.odic.domain.Token;
import tech.evronor.etp.odic.event.OpenIDConnectLoginSuccessEvent;
import tech.evronor.etp.odic.service.jwt.JwksJWTGenerator;

public class OpenIDConnectService implements ApplicationEventPublisherAware {
  /**
   * Holds the discovery result from construction. It is null when the discovery request did not
   * return OK.
   */
  private final  OpenIDConnectClient keepedClient;
  private final  String clientId;
  private final  String clientSecret;
  private final  String discoveryUrl;
  private final  String redirectUrl;
  private static final Log logger=Logs.get();
  private ApplicationEventPublisher applicationEventPublisher;

  public OpenIDConnectService(String discoveryUrl, String clientId, String clientSecret, String redirectUrl) {
    this.clientId=clientId;
    this.clientSecret=clientSecret;
    this.redirectUrl=redirectUrl;
    this.discoveryUrl=discoveryUrl;
    // Discovery makes a network call inside the constructor. A non-OK answer leaves keepedClient
    // null instead of failing construction.
    this.keepedClient =discovery(discoveryUrl);
  }


  public OpenIDConnectClient getClient(){
    // The field is final, so after a failed discovery every getClient call repeats the HTTP
    // request and nothing is stored.
    if(keepedClient!=null){
     return keepedClient;
    }
    return discovery(discoveryUrl);
  }

  private OpenIDConnectClient discovery(String discoveryUrl){
    Response response= Http.get(discoveryUrl);
    if(response.isOK()){
      return Json.fromJson(OpenIDConnectClient.class,response.getContent());
    }else{
      logger.debugf("oidc 发现地址: %s不可用", discoveryUrl);
      return null;
    }
  }

  public Token token(String code){
    OpenIDConnectClient client = getClient();
    if (client == null) {
      throw Lang.makeThrow(RuntimeException.class,"iodc客户端未正常初始化!");
    }
    logger.debug("用户使用授权码换取token");
    // Sends an authorization_code grant as a form POST with the client secret in the body and a
    // 5000 ms timeout. redirect_uri must match the value sent in loginUrl.
    Response response=Http.post2(client.getTokenEndpoint(), NutMap.NEW()
    .addv("client_id",clientId)
    .addv("client_secret",clientSecret)
    .addv("code",code)
    .addv("grant_type","authorization_code")
    .addv("redirect_uri",redirectUrl),5000);
    if(response.isOK()){
      return Json.fromJson(Token.class,response.getContent());
    }else{
      logger.debugf("用户使用授权码换取token失败,请求错误码为:%d",response.getStatus());
    }
    // A non-OK status yields null, and login treats that the same as a blank access token.
    return null;
  }

  public JwksJWTGenerator jwtGenerator(){
    // Builds a new generator from the discovered JWKS URI on each call.
    return new JwksJWTGenerator(getClient().getJwksUri());
  }

  public AuthUser user(String token){
    Response response=Http.get(getClient().getUserinfoEndpoint(), Header.create().set("Authorization",String.format("Bearer %s",token)),5000);
    logger.debug("使用token换取用户信息");
    if(response.isOK()){
      // The sub claim is required and becomes userName. Roles and permissions are read as string
      // lists, and gender is converted to AuthUser.Sex.
      NutMap claims= Lang.map(response.getContent());
      String userName = claims.getString("sub");
      if (userName == null) {
        throw Lang.makeThrow(NullPointerException.class,"userName is null");
      }
      AuthUser user= AuthUser.builder()
              .userName(userName)
              .roles(claims.getAsList("roles",String.class))
              .permissions(claims.getAsList("permissions",String.class))
              .mobile(claims.getString("phone_number"))
              .fullName(claims.getString("nickname"))
              .email(claims.getString("email"))
              .sex(claims.getAs("gender", AuthUser.Sex.class))
              .avatar(claims.getString("avatar"))
              .token(claims.getString("token"))
              .refreshToken(claims.getString("refreshToken"))
              .extInfo(claims.omit("sub","roles","permissions","phone_number","nickname","email","gender","avatar"))
              .build();
      logger.debugf("使用token换取用户信息成功,用户信息为:%s", Json.toJson(user));
      applicationEventPublisher.publishEvent(new OpenIDConnectLoginSuccessEvent(user));
      return user;
    }else{
      logger.debugf("使用token换取用户信息失败,请求错误码为: %d", response.getStatus());
    }
    // Returns null when userinfo answers with a non-OK status, and no event is published in that
    // case.
    return null;
  }

  /**
   * 用户登录
   * 授权码换取token
   * 验证token 是否合法
   * 成功获取到用户信息
   */
  public AuthUser login(String code){
    Token token=token(code);
    // A null token response or a blank access token ends in an exception whose message includes
    // the code. Otherwise the result of user is returned, which may be null.
    if(token!=null && !Strings.isBlank(token.getAccessToken())){
      return  user(token.getAccessToken());
    }else{
      throw Lang.makeThrow("无效的授权码: %s",code);
    }
  }

  public String  loginUrl(String state, String nonce){
    OpenIDConnectClient client = getClient();
    if (client == null) {
      throw Lang.makeThrow(RuntimeException.class,"iodc客户端未正常初始化!");
    }
    // The doubled percent sign leaves a literal %20 between openid and profile after formatting. A
    // blank state or nonce is replaced by a fresh R.UU16() value. State, redirectUrl and nonce are
    // URL-encoded as UTF-8, while the endpoint and clientId are inserted as they are.
    String url=String.format(
      "%s?response_type=code&client_id=%s&scope=openid%%20profile&state=%s&redirect_uri=%s&nonce=%s",
      client.getAuthorizationEndpoint(),
      clientId,
      URLEncoder.encode(Strings.isBlank(state)? R.UU16():state, StandardCharsets.UTF_8),
      URLEncoder.encode(redirectUrl, StandardCharsets.UTF_8),
      URLEncoder.encode(Strings.isBlank(nonce)? R.UU16():nonce, StandardCharsets.UTF_8));
    logger.debugf("用户进行登录,获取oauth2登录地址:%s", url);
    return url;
  }

  public String  loginUrl(){
    // Passing null for both makes loginUrl generate random state and nonce values.
    return loginUrl(null,null);
  }

  public String logoutUrl(){
    // Builds the logout address from the discovered end-session endpoint, with client_id as its
    // only parameter.
    return String.format("%s?client_id=%s", getClient().getEndSessionEndpoint(), clientId);
  }

  @Override
  public void setApplicationEventPublisher(@NonNull ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }
}
