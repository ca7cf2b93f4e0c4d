/*
 * Drives the IAM SDK services against a new IAM stub for each test, so each test starts from the
 * stub's seed data. That data has users alice and bob, role admin, and permissions system and
 * system:user. Each service is created from the sdk with the shared RestTemplate and checked
 * through add, grant, query and delete round trips. Unknown users or keys are expected to surface
 * as 404 HttpClientErrorException.NotFound.
 */
package tech.evronor.etp.sdk;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.JdkClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

import tech.evronor.etp.enums.Codebook;
import tech.evronor.etp.sdk.iam.PermissionService;
import tech.evronor.etp.sdk.iam.RoleService;
import tech.evronor.etp.sdk.iam.UserService;
import tech.evronor.etp.sdk.iam.domain.Permission;
import tech.evronor.etp.sdk.iam.domain.PermissionInfo;
import tech.evronor.etp.sdk.iam.domain.Role;
import tech.evronor.etp.sdk.iam.domain.RoleInfo;
import tech.evronor.etp.sdk.iam.domain.User;
import tech.evronor.etp.stub.iam.IamStub;
import tech.evronor.etp.tree.Tree;

class IamSdkTest {
    IamStub iam;
    IamSdk sdk;
    // A plain RestTemplate on the JDK client, which can send PATCH.
    static RestTemplate rest = new RestTemplate(new JdkClientHttpRequestFactory());

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the OS choose a port, and a new stub is started per test so changes made by
        // one test do not reach the next.
        iam = IamStub.start(0, "example", "example-secret");
        sdk = new IamSdk(iam.baseUrl(), "example", null);
    }

    @AfterEach
    void stop() {
        iam.stop();
    }

    @Test
    void users() {
        UserService users = sdk.createUserService(rest);
        // The filter "bo" matches only bob among the seed users.
        assertThat(users.users(1, 10, "bo").getItems()).extracting(User::getUserName).containsExactly("bob");
        // Page 2 with size 1 holds bob, the second user, so pages count from 1.
        assertThat(users.users(2, 1, null).getItems()).extracting(User::getUserName).containsExactly("bob");
        // The total counts every user that matches, not just those on the page.
        assertThat(users.users(1, 10, null).getTotal()).isEqualTo(2);

        // Users added to the client appear in usersInCurrentClient in order, and removal takes out
        // only the named ones.
        assertThat(users.addUsersToClient(List.of("alice", "bob"))).isTrue();
        assertThat(users.usersInCurrentClient()).extracting(User::getUserName).containsExactly("alice", "bob");
        assertThat(users.removeUsersFromClient(List.of("alice"))).isTrue();
        assertThat(users.usersInCurrentClient()).extracting(User::getUserName).containsExactly("bob");
        // An unknown user name is answered with 404 rather than ignored.
        assertThatThrownBy(() -> users.addUsersToClient(List.of("nobody"))).isInstanceOf(HttpClientErrorException.NotFound.class);

        // The seed user bob holds no role before the grant.
        assertThat(users.roleInfos("bob")).noneMatch(RoleInfo::isGranted);
        assertThat(users.grantRoles("bob", List.of("admin"))).isTrue();
        assertThat(users.roleInfos("bob")).filteredOn(RoleInfo::isGranted).extracting(RoleInfo::getKey).containsExactly("admin");
        assertThat(users.grant("bob", List.of("system"))).isTrue();
        // permissionInfos lists permissions with a granted flag; filtering on it leaves exactly
        // system and system:user after both grants.
        assertThat(users.permissionInfos("bob")).filteredOn(PermissionInfo::isGranted)
                .extracting(PermissionInfo::getKeyPath).containsExactlyInAnyOrder("system", "system:user");
    }

    @Test
    void roles() {
        RoleService roles = sdk.createRoleService(rest);
        assertThat(roles.saveOrUpdateRole(Role.builder().key("auditor").name("审计 Auditor").build()).getKey()).isEqualTo("auditor");
        // The filter mixes CJK and Latin characters and is a substring of the name, so the query
        // must reach the stub correctly encoded.
        assertThat(roles.roles(1, 10, "计 Au").getItems()).extracting(Role::getName).containsExactly("审计 Auditor");
        assertThat(roles.grant("auditor", List.of("system"))).isTrue();
        assertThat(roles.permissionInfos("auditor")).filteredOn(PermissionInfo::isGranted)
                .extracting(PermissionInfo::getKeyPath).containsExactly("system");
        assertThat(roles.deleteRole("auditor")).isTrue();
        // After deletion, the role key is unknown and queries on it give 404.
        assertThatThrownBy(() -> roles.permissionInfos("auditor")).isInstanceOf(HttpClientErrorException.NotFound.class);
    }

    @Test
    void permissions() {
        PermissionService permissions = sdk.createPermissionService(rest);
        // Codes follow the declaration order of Permission.Type.
        assertThat(permissions.types()).extracting(Codebook::getCode).containsExactly("MENU", "BUTTON", "API");

        Permission report = permissions.savePermission(Permission.builder().key("report").name("Reports")
                .type(Permission.Type.MENU).parent("system").build());
        // The key path is built from the parent's path and the key, not sent by the client.
        assertThat(report.getKeyPath()).isEqualTo("system:report");
        report.setName("All reports");
        assertThat(permissions.updatePermission(report)).isTrue();
        assertThat(permissions.detail(report.getId()).getName()).isEqualTo("All reports");
        assertThat(permissions.permissions(true)).extracting(Permission::getKeyPath).contains("system:report");
        List<Tree<String>> tree = permissions.permissionTree(false);
        // The tree has the single root system; child ids are key paths.
        assertThat(tree).extracting(Tree::getId).containsExactly("system");
        assertThat(tree.get(0).getChildren()).extracting(Tree::getId).contains("system:user", "system:report");

        Permission export = Permission.builder().key("export").name("Export").type(Permission.Type.API).parent("system:report").build();
        // batchInitPermissions adds under an existing parent, giving the path
        // system:report:export.
        assertThat(permissions.batchInitPermissions(List.of(export))).isTrue();
        assertThat(permissions.permissions(false)).extracting(Permission::getKeyPath).contains("system:report:export");
        Permission system = Permission.builder().key("system").name("System").type(Permission.Type.MENU).build();
        // batchSyncPermissions replaces the whole set: afterwards only system remains, and report,
        // export and user are gone.
        assertThat(permissions.batchSyncPermissions(List.of(system))).isTrue();
        assertThat(permissions.permissions(false)).extracting(Permission::getKeyPath).containsExactly("system");

        // Deleting the only remaining permission leaves the list empty.
        assertThat(permissions.deletePermission("system")).isTrue();
        assertThat(permissions.permissions(false)).isEmpty();
    }
}
