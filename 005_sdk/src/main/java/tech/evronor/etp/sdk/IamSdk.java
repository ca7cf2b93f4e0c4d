/*
 * Holds the IAM portal connection settings and passes them, with a caller-supplied RestTemplate,
 * to new user, role and permission clients. Each factory call builds a fresh client instead of
 * reusing one.
 */
package tech.evronor.etp.sdk;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.sdk.iam.PermissionService;
import tech.evronor.etp.sdk.iam.RoleService;
import tech.evronor.etp.sdk.iam.UserService;
import tech.evronor.sdk.openapi.token.TokenStorage;

@Data
@AllArgsConstructor
public class IamSdk {
    /**
     * Prefix of every request URL; the clients append /api/portal/{clientId}/{namespace}/ to it.
     */
    private final String baseUrl;
    private final String clientId;
    private final TokenStorage tokenStorage;

    public UserService createUserService(RestTemplate restTemplate) {
        return new UserService(baseUrl, clientId, tokenStorage, restTemplate);
    }

    public RoleService createRoleService(RestTemplate restTemplate) {
        return new RoleService(baseUrl, clientId, tokenStorage, restTemplate);
    }

    public PermissionService createPermissionService(RestTemplate restTemplate) {

        return new PermissionService(baseUrl, clientId, tokenStorage, restTemplate);
    }

}
