package tech.evronor.etp.stub.iam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;

/**
 * The IAM portal API of the stand-in (see {@link IamStub}): users, roles and permissions of its one
 * client under {@code /api/portal/{clientId}/...}, over the in-memory {@link Store}, so a write
 * shows in the next read. Page, size and key filter the lists; an unknown client, user, role or
 * permission answers 404; success answers 200.
 */
class Portal {
    private final IamStub stub;
    private final Store store;

    Portal(IamStub stub) {
        this.stub = stub;
        this.store = stub.store;
    }

    void register() {
        route("GET", "user/users", c -> c.json(200, page(c, store.users.keySet().stream().map(this::user).toList(), "userName", "fullName")));
        route("GET", "user/selected-users", c -> c.json(200, store.selectedUsers.stream().map(this::user).toList()));
        route("POST", "user/users", c -> bind(c, true));
        route("PATCH", "user/users", c -> bind(c, false));
        route("GET", "user/user/([^/]+)/roles", c -> {
            if (known(c, store.users, c.group(2))) {
                Set<String> roles = store.roles(c.group(2));
                c.json(200, store.roles.values().stream().map(r -> new NutMap(r).addv("granted", roles.contains(r.getString("key")))).toList());
            }
        });
        route("POST", "user/user/([^/]+)/roles", c -> {
            List<String> keys = Json.fromJsonAsList(String.class, c.body);
            if (known(c, store.users, c.group(2)) && known(c, store.roles, keys.toArray(new String[0]))) {
                store.userRoles.put(c.group(2), new LinkedHashSet<>(keys));
                c.send(200, "application/json", "");
            }
        });
        route("GET", "user/user/([^/]+)/permissions", c -> {
            if (known(c, store.users, c.group(2))) {
                c.json(200, infos(store.permissions(c.group(2))));
            }
        });
        route("POST", "user/user/([^/]+)/permissions", c -> grant(c, store.users, store.userGrants));

        route("GET", "role/roles", c -> c.json(200, page(c, new ArrayList<>(store.roles.values()), "key", "name")));
        route("POST", "role/role", c -> {
            NutMap role = Json.fromJson(NutMap.class, c.body);
            store.roles.put(role.getString("key"), NutMap.NEW().addv("key", role.getString("key")).addv("name", role.getString("name")));
            c.json(200, store.roles.get(role.getString("key")));
        });
        route("DELETE", "role/role/([^/]+)", c -> {
            if (known(c, store.roles, c.group(2))) {
                store.roles.remove(c.group(2));
                store.roleGrants.remove(c.group(2));
                store.userRoles.values().forEach(roles -> roles.remove(c.group(2)));
                c.send(200, "application/json", "");
            }
        });
        route("GET", "role/role/([^/]+)/permissions", c -> {
            if (known(c, store.roles, c.group(2))) {
                c.json(200, infos(store.roleGrants.getOrDefault(c.group(2), Set.of())));
            }
        });
        route("POST", "role/role/([^/]+)/permissions", c -> grant(c, store.roles, store.roleGrants));

        route("GET", "permission/tree", c -> c.json(200, tree()));
        route("GET", "permission/permissions", c -> c.json(200, store.permissions.values()));
        route("POST", "permission/permission", c -> c.json(200, store.permission(fields(Json.fromJson(NutMap.class, c.body)))));
        route("PATCH", "permission/permission", c -> {
            NutMap update = Json.fromJson(NutMap.class, c.body);
            NutMap permission = store.permissions.get(update.getLong("id"));
            if (permission == null) {
                c.json(404, IamStub.error("unknown permission"));
                return;
            }
            permission.putAll(fields(update));
            permission.put("keyPath", keyPath(permission));
            c.send(200, "application/json", "");
        });
        route("POST", "permission/batch-init-permissions", c -> {
            for (NutMap permission : Json.fromJsonAsList(NutMap.class, c.body)) {
                if (byKeyPath(keyPath(permission)) == null) {
                    store.permission(fields(permission));
                }
            }
            c.send(200, "application/json", "");
        });
        route("PATCH", "permission/batch-sync-permissions", c -> {
            List<NutMap> wanted = Json.fromJsonAsList(NutMap.class, c.body);
            Set<String> paths = wanted.stream().map(this::keyPath).collect(Collectors.toSet());
            store.permissions.values().removeIf(p -> !paths.contains(p.getString("keyPath")));
            for (NutMap permission : wanted) {
                NutMap existing = byKeyPath(keyPath(permission));
                if (existing == null) {
                    store.permission(fields(permission));
                } else {
                    existing.putAll(fields(permission));
                }
            }
            c.send(200, "application/json", "");
        });
        route("GET", "permission/(\\d+)", c -> {
            NutMap permission = store.permissions.get(Long.parseLong(c.group(2)));
            if (permission == null) {
                c.json(404, IamStub.error("unknown permission"));
            } else {
                c.json(200, permission);
            }
        });
        route("DELETE", "permission/([^/]+)", c -> {
            String key = c.group(2);
            if (store.permissions.values().removeIf(p -> key.equals(p.getString("key")) || key.equals(p.getString("keyPath")))) {
                c.send(200, "application/json", "");
            } else {
                c.json(404, IamStub.error("unknown permission"));
            }
        });
    }

    private void route(String method, String path, IamStub.Handler handler) {
        stub.route(method, "/api/portal/([^/]+)/" + path, c -> {
            synchronized (store) {
                if (stub.clientId.equals(c.group(1))) {
                    handler.handle(c);
                } else {
                    c.json(404, IamStub.error("unknown client"));
                }
            }
        });
    }

    /**
     * True when every name is in the map; else answers 404.
     */
    private boolean known(IamStub.Call c, Map<String, ?> map, String... names) throws Exception {
        if (Arrays.stream(names).allMatch(map::containsKey)) {
            return true;
        }
        c.json(404, IamStub.error("unknown " + Arrays.toString(names)));
        return false;
    }

    private void bind(IamStub.Call c, boolean add) throws Exception {
        List<String> names = Json.fromJsonAsList(String.class, c.body);
        if (known(c, store.users, names.toArray(new String[0]))) {
            if (add) {
                store.selectedUsers.addAll(names);
            } else {
                names.forEach(store.selectedUsers::remove);
            }
            c.send(200, "application/json", "");
        }
    }

    /**
     * Replaces the key paths granted to the user or role named in the path.
     */
    private void grant(IamStub.Call c, Map<String, ?> owners, Map<String, Set<String>> grants) throws Exception {
        List<String> paths = Json.fromJsonAsList(String.class, c.body);
        if (known(c, owners, c.group(2))) {
            if (paths.stream().allMatch(p -> byKeyPath(p) != null)) {
                grants.put(c.group(2), new LinkedHashSet<>(paths));
                c.send(200, "application/json", "");
            } else {
                c.json(404, IamStub.error("unknown permission"));
            }
        }
    }

    private NutMap user(String name) {
        return store.users.get(name).pick("userName", "fullName", "email", "mobile");
    }

    private List<NutMap> infos(Set<String> granted) {
        return store.permissions.values().stream().map(p -> p.pick("keyPath", "name", "type")
                .addv("granted", granted.contains(p.getString("keyPath")))).toList();
    }

    private NutMap fields(NutMap permission) {
        return permission.pick("key", "name", "type", "parent");
    }

    private String keyPath(NutMap permission) {
        String parent = permission.getString("parent");
        return Strings.isBlank(parent) ? permission.getString("key") : parent + ":" + permission.getString("key");
    }

    private NutMap byKeyPath(String keyPath) {
        return store.permissions.values().stream().filter(p -> p.getString("keyPath").equals(keyPath)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private List<NutMap> tree() {
        Map<String, NutMap> nodes = new LinkedHashMap<>();
        store.permissions.values().forEach(p -> nodes.put(p.getString("keyPath"), NutMap.NEW().addv("id", p.getString("keyPath"))
                .addv("parentId", p.getString("parent")).addv("name", p.getString("name")).addv("children", new ArrayList<NutMap>())));
        List<NutMap> roots = new ArrayList<>();
        nodes.values().forEach(node -> {
            NutMap parent = nodes.get(node.getString("parentId"));
            if (parent == null) {
                roots.add(node);
            } else {
                ((List<NutMap>) parent.get("children")).add(node);
            }
        });
        return roots;
    }

    private NutMap page(IamStub.Call c, List<NutMap> all, String... fields) {
        String key = c.param("key");
        List<NutMap> hits = all.stream().filter(m -> Strings.isBlank(key)
                || Arrays.stream(fields).anyMatch(f -> Strings.sNull(m.getString(f)).contains(key))).toList();
        int page = Math.max(1, c.params.getInt("page", 1));
        int size = c.params.getInt("size", 10) > 0 ? c.params.getInt("size", 10) : 10;
        return NutMap.NEW().addv("page", page).addv("size", size).addv("total", hits.size())
                .addv("items", hits.stream().skip((long) (page - 1) * size).limit(size).toList());
    }
}
