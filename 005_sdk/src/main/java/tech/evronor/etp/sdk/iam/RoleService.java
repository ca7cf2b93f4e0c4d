/*
 * Client for the portal's role endpoints under the "role" namespace: paged role listing, saving or
 * deleting a role, and reading or setting the permissions granted to a role. URLs come from
 * BaseService.url, bodies go out as JSON, and write calls return true only on a 200 OK status.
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
import tech.evronor.etp.sdk.iam.domain.Role;
import tech.evronor.sdk.openapi.Pagination;
import tech.evronor.sdk.openapi.token.TokenStorage;

public class RoleService extends BaseService {

    @Override
    String namespace() {

        return "role";
    }

    public RoleService(String baseUrl, String clientId, TokenStorage tokenStorage, RestTemplate restTemplate) {
        super(baseUrl, clientId, tokenStorage, restTemplate);
    }

    /**
     * 角色列表
     */
    public Pagination<Role> roles(@Parameter(description = "页码", required = false) int page,
                                  @Parameter(description = "页面大小", required = false) int size,
                                  @Parameter(description = "搜索关键词", required = false) String key) {
        ParameterizedTypeReference<Pagination<Role>> type = new ParameterizedTypeReference<>() {
        };

        // url() already percent-encodes the query, and URI.create makes RestTemplate send it as is
        // instead of encoding it again; a null or empty key is left out of the query string.
        return getRestTemplate().exchange(URI.create(url("roles",
                NutMap.NEW()
                        .addv("page", page)
                        .addv("size", size)
                        .addv("key", key))),
                HttpMethod.GET,
                null,
                type).getBody();
    }


    /**
     * 增加/编辑角色
     */
    public Role saveOrUpdateRole(@Parameter(name = "role", description = "增加/编辑角色选项") Role role) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Role> bodyEntity = new HttpEntity<>(role, headers);


        // Create and update share this single POST to .../role/role, and the returned body is the
        // role as the server sends it back.
        return getRestTemplate().postForEntity(url("role", null), bodyEntity, Role.class).getBody();
    }

    /**
     * 删除角色
     */
    public boolean deleteRole(@Parameter(description = "角色key", required = true) String roleKey) {

        // String.format inserts roleKey raw, so key admin gives DELETE .../role/role/admin and a
        // null key becomes the segment "null".
        return getRestTemplate().exchange(url(String.format("role/%s", roleKey), null), HttpMethod.DELETE, null, Void.class).getStatusCode() == HttpStatus.OK;

    }


    /**
     * 角色授权详情
     */
    public List<PermissionInfo> permissionInfos(@Parameter(description = "角色key") String roleKey) {
        // Reads into an array so the element type is known at runtime, then converts it to a list.
        return Lang.array2list(getRestTemplate().getForObject(url(String.format("role/%s/permissions", roleKey), null), PermissionInfo[].class));
    }


    /**
     * 角色授权
     */
    public boolean grant(@Parameter(description = "角色key") String roleKey,
                         @Parameter(name = "permissions", description = "待授权信息,传入keyPath字段") List<String> permissions) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<String>> bodyEntity = new HttpEntity<>(permissions, headers);


        // POSTs the permission keyPath strings to the same path that permissionInfos reads:
        // .../role/role/{roleKey}/permissions.
        return getRestTemplate().postForEntity(url(String.format("role/%s/permissions", roleKey), null), bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;

    }


}
