package tech.evronor.etp.stub.iam;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.nutz.lang.util.NutMap;

/**
 * The stand-in IAM's in-memory directory: users, and for its one client the roles, permissions
 * and grants. Everything is lost when the process ends.
 */
class Store {
    final Map<String, NutMap> users = new LinkedHashMap<>();
    /** user name -> role keys */
    final Map<String, Set<String>> userRoles = new ConcurrentHashMap<>();
    /** user name -> permission key paths granted directly */
    final Map<String, Set<String>> userGrants = new ConcurrentHashMap<>();
    /** role key -> permission key paths */
    final Map<String, Set<String>> roleGrants = new ConcurrentHashMap<>();
    /** users bound to the client */
    final Set<String> selectedUsers = new LinkedHashSet<>();
    /** role key -> {key, name} */
    final Map<String, NutMap> roles = new LinkedHashMap<>();
    /** permission id -> {id, key, keyPath, name, type, parent} */
    final Map<Long, NutMap> permissions = new LinkedHashMap<>();
    long nextId = 1;

    Store() {
        user("alice", "Alice", "alice@example.com", "13800000001", "FEMALE");
        user("bob", "Bob", "bob@example.com", "13800000002", "MALE");
        roles.put("admin", NutMap.NEW().addv("key", "admin").addv("name", "Administrator"));
        permission(NutMap.NEW().addv("key", "system").addv("name", "System").addv("type", "MENU"));
        permission(NutMap.NEW().addv("key", "user").addv("parent", "system").addv("name", "Users").addv("type", "MENU"));
        userRoles.put("alice", new LinkedHashSet<>(Set.of("admin")));
        roleGrants.put("admin", new LinkedHashSet<>(Set.of("system:user")));
    }

    private void user(String name, String fullName, String email, String mobile, String sex) {
        users.put(name, NutMap.NEW().addv("userName", name).addv("fullName", fullName)
                .addv("email", email).addv("mobile", mobile).addv("sex", sex)
                .addv("avatar", "https://avatars.invalid/" + name + ".png"));
    }

    /**
     * Stores a new permission under a new id; its key path is the parent's path and its key.
     */
    synchronized NutMap permission(NutMap permission) {
        String parent = permission.getString("parent");
        permission.put("id", nextId++);
        permission.put("keyPath", parent == null ? permission.getString("key") : parent + ":" + permission.getString("key"));
        permissions.put(permission.getLong("id"), permission);
        return permission;
    }

    Set<String> roles(String user) {
        return userRoles.getOrDefault(user, Set.of());
    }

    /**
     * Key paths granted to the user directly and through its roles.
     */
    Set<String> permissions(String user) {
        Set<String> all = new LinkedHashSet<>(userGrants.getOrDefault(user, Set.of()));
        roles(user).forEach(role -> all.addAll(roleGrants.getOrDefault(role, Set.of())));
        return all;
    }
}
