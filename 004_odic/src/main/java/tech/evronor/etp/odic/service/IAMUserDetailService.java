/*
 * Looks up users by token against an IAM user-info endpoint and keeps the results in a Guava
 * LoadingCache keyed by token. A cache miss runs the loader, which issues one HTTP GET. Non-OK
 * answers and null bodies come back as the anonymous user, and userByToken turns that into an
 * AuthorizationException. save lets callers seed the cache with a known user, so that user's token
 * needs no HTTP call.
 */
package tech.evronor.etp.odic.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;

import org.nutz.http.Http;
import org.nutz.http.Response;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.log.Logs;
import org.springframework.lang.NonNull;

import tech.evronor.etp.auth.AuthorizationException;
import tech.evronor.etp.auth.service.AuthUser;
import tech.evronor.etp.auth.service.UserDetailService;

@RequiredArgsConstructor
public class IAMUserDetailService implements UserDetailService {

  private final String iamUserInfoUrl;
  private final String clientId;

  /**
   * Entries expire 30 minutes after being written, and at most 1000 are held, so cached user
   * details can be up to 30 minutes old.
   */
  LoadingCache<String, AuthUser> cache = CacheBuilder.newBuilder()
    .concurrencyLevel(8)
      .expireAfterWrite(30, TimeUnit.MINUTES)
      .initialCapacity(10)
      .maximumSize(1000)
      .recordStats()
      .build(
        new CacheLoader<String, AuthUser>() {
          @Override
          @NonNull
          public AuthUser load(@NonNull String key) throws Exception {
            // iamUserInfoUrl is a format pattern that receives clientId. The token is sent as the
            // "token" query parameter, with a 5000 ms timeout.
            Response response=Http.get(String.format(iamUserInfoUrl,clientId),NutMap.NEW().addv("token",key),5000);
            if(response.isOK()){
              AuthUser user= Json.fromJson(AuthUser.class,response.getContent());
              if(user==null){
                return AuthUser.anonymous();
              }else{
                return user;
              }
            }else {
              Logs.get().debugf("获取用户信息失败,状态码:%d", response.getStatus());
              return AuthUser.anonymous();
            }
          }
        }
      );

  public void save(@NonNull AuthUser user){
    // The user's token becomes the key, so it must be non-null, because Guava caches reject null
    // keys.
    cache.put( user.getToken(),user);
  }

  @Override
  public AuthUser userByToken(@NonNull String token) {
    try {
     AuthUser authUser= cache.get(token);
     if(authUser.isAnonymous()){
       // Not kept, so a passing IAM error does not refuse a valid token for 30 minutes.
       cache.invalidate(token);
       throw Lang.makeThrow(AuthorizationException.class, "");
     }
     return authUser;
    } catch (ExecutionException e) {
      throw Lang.wrapThrow(e);
    }
  }

  public AuthUser userByName(@NonNull String name) {
    return null;
  }
}
