/*
 * Client for the portal's permission endpoints. Every method except types() builds its path under
 * the "permission" namespace through BaseService.url and sends it with the injected RestTemplate.
 * Reads deserialize JSON into domain types; writes send a JSON body and return true only when the
 * status is exactly 200 OK. With Spring's default error handler, 4xx and 5xx responses raise
 * exceptions rather than returning false.
 */
package tech.evronor.etp.sdk.iam;

import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import java.util.Arrays;
import java.util.List;

import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.enums.Codebook;
import tech.evronor.etp.enums.ICodeBook;
import tech.evronor.etp.sdk.iam.domain.Permission;
import tech.evronor.etp.tree.Tree;
import tech.evronor.sdk.openapi.token.TokenStorage;

public class PermissionService extends BaseService {

    /**
     * Serves as both the namespace and the resource segment for save and update, so those paths
     * end in /permission/permission.
     */
    private static final String PERMISSION = "permission";


    @Override
    String namespace() {

        return PERMISSION;
    }

    public PermissionService(String baseUrl, String clientId, TokenStorage tokenStorage, RestTemplate restTemplate) {
        super(baseUrl, clientId, tokenStorage, restTemplate);
    }

    /**
     * 查询所有权限类型
     */
    public List<Codebook> types() {
        // Built locally from the Permission.Type constants, one Codebook per constant in
        // declaration order, with no request made.
        return Arrays.stream(Permission.Type.values())
                .map(ICodeBook::build)
                .toList();
    }


    /**
     * 权限树
     */
    public List<Tree<String>> permissionTree(@Parameter(description = "强制拉取", required = false) boolean force) {
        // The anonymous subclass keeps the full generic type, so list elements are read as
        // Tree<String> rather than untyped maps.
        ParameterizedTypeReference<List<Tree<String>>> type = new ParameterizedTypeReference<>() {
        };

        // Requests GET {baseUrl}/api/portal/{clientId}/permission/tree with the flag as a query
        // parameter, for example ?force=true.
        return getRestTemplate().exchange(url("tree", NutMap.NEW().addv("force", force)),
                HttpMethod.GET,
                null,
                type).getBody();
    }


    /**
     * 权限列表
     */
    public List<Permission> permissions(@Parameter(description = "强制拉取", required = false) boolean force) {
        ParameterizedTypeReference<List<Permission>> type = new ParameterizedTypeReference<>() {
        };

        return getRestTemplate().exchange(url("permissions", NutMap.NEW().addv("force", force)),
                HttpMethod.GET,
                null,
                type).getBody();
    }


    /**
     * 权限详情
     */
    public Permission detail(@Parameter(description = "权限id", required = true) long id) {

        // The id fills the last path segment, so id 42 requests GET .../permission/42; a primitive
        // long is never null, so the "0" fallback is never used.
        return getRestTemplate().getForObject(url(Strings.safeToString(id, "0"), null), Permission.class);
    }


    /**
     * 保存权限
     */

    public Permission savePermission(
            @RequestBody(required = true, description = "增加权限") Permission permission) {

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Permission> bodyEntity = new HttpEntity<>(permission, headers);


        // POSTs to .../permission/permission and returns the permission the server sends back, not
        // the argument passed in.
        return getRestTemplate().postForEntity(url(PERMISSION, null), bodyEntity, Permission.class).getBody();
    }

    /**
     * 编辑权限
     */
    public boolean updatePermission(@RequestBody(required = true, description = "编辑权限") Permission permission) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<Permission> bodyEntity = new HttpEntity<>(permission, headers);


        // Same path as save but PATCH; any other 2xx status, such as 204, yields false.
        return getRestTemplate().exchange(url(PERMISSION, null),
                HttpMethod.PATCH,
                bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;

    }


    /**
     * 删除权限
     */
    public boolean deletePermission(@Parameter(description = "权限key", required = true) String key) {

        // A key, not a numeric id, fills the last segment, giving DELETE .../permission/{key}.
        return getRestTemplate().exchange(url(key, null), HttpMethod.DELETE, null, Void.class).getStatusCode() == HttpStatus.OK;
    }

    /**
     * 批量初始化权限
     */
    public boolean batchInitPermissions(@RequestBody(required = true, description = "权限列表") List<Permission> permissions) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<Permission>> bodyEntity = new HttpEntity<>(permissions, headers);

        // Init POSTs and sync PATCHes the whole list in one request, each to its own path segment.
        return getRestTemplate().exchange(url("batch-init-permissions", null), HttpMethod.POST, bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }

    /**
     * 批量同步权限
     */
    public boolean batchSyncPermissions(@RequestBody(required = true, description = "权限列表") List<Permission> permissions) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<List<Permission>> bodyEntity = new HttpEntity<>(permissions, headers);


        return getRestTemplate().exchange(url("batch-sync-permissions", null), HttpMethod.PATCH, bodyEntity, Void.class).getStatusCode() == HttpStatus.OK;
    }
}
