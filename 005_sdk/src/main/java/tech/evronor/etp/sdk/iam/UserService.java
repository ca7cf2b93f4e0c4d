/*
 * Client for the portal's user endpoints under the "user" namespace: paged user search, the set of
 * users bound to the current client, and per-user roles and permissions. Each method builds its
 * URL through BaseService.url and calls the injected RestTemplate. Writes send a JSON list of
 * strings and return true only when the status is exactly 200 OK. The add and remove calls use the
 * same users path and differ only in HTTP method.
 */
package tech.evronor.etp.sdk.iam;

import io.swagger.v3.oas.annotations.Parameter;

import java.net.URI;
import java.util.List;

import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.sdk.iam.domain.PermissionInfo;
import tech.evronor.etp.sdk.iam.domain.RoleInfo;
import tech.evronor.etp.sdk.iam.domain.User;
import tech.evronor.sdk.openapi.Pagination;
import tech.evronor.sdk.openapi.token.TokenStorage;

public class UserService extends BaseService {

    /**
     * Shared by search, add and remove, so all three resolve to .../user/users.
     */
    private static final String USERS = "users";


    @Override
    String namespace() {

        return "user";
    }

    public UserService(String baseUrl, String clientId, TokenStorage tokenStorage, RestTemplate restTemplate) {
        super(baseUrl, clientId, tokenStorage, restTemplate);
    }


    /**
     * 获取所有用户列表
     */
    public Pagination<User> users(@Parameter(description = "页码", required = false) int page,
                                  @Parameter(description = "页面大小", required = false) int size,
                                  @Parameter(description = "搜索关键词", required = false) String key) {


        // Keeps the generic Pagination<User> type so the page content is deserialized as User
        // objects.
        ParameterizedTypeReference<Pagination<User>> type = new ParameterizedTypeReference<>() {
        };

        // url() has already encoded the query values, and passing a URI stops RestTemplate from
        // encoding them again; a null or empty key drops out, giving for example ?page=1&size=20.
        return getRestTemplate().exchange(URI.create(url(USERS,
                NutMap.NEW()
                .addv("page", page)
                .addv("size", size)
                .addv("key", key))),
                HttpMethod.GET,
                null,
                type).getBody();
    }


    /**
     * 当前产品配置中的赋权用户
     */
    public List<User> usersInCurrentClient() {
        // GET .../user/selected-users; the array form supplies the element type at runtime before
        // conversion to a list.
        return Lang.array2list(getRestTemplate().getForObject(url("selected-users", null), User[].class));
    }

    /**
     * 产品配置关联管理用户
     */
    public boolean addUsersToClient(@Parameter(description = "用户名称列表", required = true) List<String> userNames) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<String>> bodyEntity = new HttpEntity<>(userNames, headers);

        // POST adds the named users to the client's set.
        return getRestTemplate().postForEntity(url(USERS, null), bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }


    /**
     * 产品配置中去掉用户绑定
     */
    public boolean removeUsersFromClient(@Parameter(description = "用户名称列表", required = true) List<String> userNames) {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<String>> bodyEntity = new HttpEntity<>(userNames, headers);

        // PATCH on the same path as add carries the names to remove; changing the method would
        // turn a removal into an addition.
        return getRestTemplate().exchange(url(USERS, null), HttpMethod.PATCH, bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }


    /**
     * 用户当前角色信息
     */
    public List<RoleInfo> roleInfos(@Parameter(description = "用户名", required = true) String userName) {
        // String.format inserts userName unencoded, so name u1 yields GET .../user/user/u1/roles.
        return Lang.array2list(getRestTemplate().getForObject(url(String.format("user/%s/roles", userName), null), RoleInfo[].class));
    }

    /**
     * 赋予角色集
     */
    public boolean grantRoles(@Parameter(description = "用户名") String userName,
                              @Parameter(name = "roleKeys", description = "角色id列表") List<String> roleKeys) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<String>> bodyEntity = new HttpEntity<>(roleKeys, headers);

        // POSTs role keys to the path that roleInfos reads from.
        return getRestTemplate().postForEntity(url(String.format("user/%s/roles", userName), null), bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }


    /**
     * 用户权限信息
     */
    public List<PermissionInfo> permissionInfos(@Parameter(description = "用户名称", required = true) String userName) {
        return Lang.array2list(getRestTemplate().getForObject(url(String.format("user/%s/permissions", userName), null), PermissionInfo[].class));
    }

    /**
     * 用户授权
     */
    public boolean grant(@Parameter(description = "用户名称", required = true) String userName,
                         @Parameter(name = "selectedPermissions", description = "待授权信息,传入keyPath字段", required = false) List<String> selectedPermissions) {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<String>> bodyEntity = new HttpEntity<>(selectedPermissions, headers);

        // Same path as permissionInfos; the body is the list of permission keyPath strings to
        // grant.
        return getRestTemplate().postForEntity(url(String.format("user/%s/permissions", userName), null), bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }

}
