// Stand-in for the LuckPerms plug-in (behind the real net.luckperms:api), not the real one.
package standin.bukkit;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.context.ContextManager;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named LuckPerms: groups with a weight and permission nodes, users with parent groups
 * (every user is in {@code default}). The API object answers only the members callers use; any
 * other member throws UnsupportedOperationException.
 */
public final class StandInLuckPerms extends JavaPlugin {
    private static final class GroupData {
        Integer weight;
        final Map<String, Boolean> nodes = new ConcurrentHashMap<>();
    }

    private final Map<String, GroupData> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> parents = new ConcurrentHashMap<>();
    private final QueryOptions queryOptions = api(QueryOptions.class, (m, a) -> UNSUPPORTED);
    private final LuckPerms luckPerms = api(LuckPerms.class, (m, a) -> switch (m.getName()) {
        // Any UUID gets a user here, whereas the real UserManager gives null for a user that is
        // not loaded in memory.
        case "getUserManager" -> api(UserManager.class, (m2, a2) -> m2.getName().equals("getUser") && a2[0] instanceof UUID id
                ? user(id) : UNSUPPORTED);
        case "getContextManager" -> api(ContextManager.class, (m2, a2) -> !m2.getName().equals("getQueryOptions") ? UNSUPPORTED
                : m2.getReturnType() == Optional.class ? Optional.of(queryOptions) : queryOptions);
        default -> UNSUPPORTED;
    });

    public StandInLuckPerms() {
        groups.put("default", new GroupData());
    }

    @Override
    public void onEnable() {
        provider(true);
    }

    @Override
    public void onDisable() {
        provider(false);
    }

    /** Sets or clears what LuckPermsProvider.get() returns, as the real plug-in does through the provider's internal methods. */
    private void provider(boolean register) {
        try {
            Method m = register ? LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod("unregister");
            m.setAccessible(true);
            m.invoke(null, register ? new Object[] {luckPerms} : new Object[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code lp group <group> weight <n>}, {@code lp group <group> perm <node> true|false|unset}, {@code lp user <name> parent add|remove <group>}. */
    void directive(StandInServer server, String[] a) {
        String what = a[1].toLowerCase(Locale.ROOT) + " " + a[3].toLowerCase(Locale.ROOT);
        switch (what) {
            case "group weight" -> group(a[2]).weight = Integer.valueOf(a[4]);
            case "group perm" -> {
                String node = a[4].toLowerCase(Locale.ROOT);
                switch (a[5].toLowerCase(Locale.ROOT)) {
                    case "true", "false" -> group(a[2]).nodes.put(node, Boolean.valueOf(a[5]));
                    case "unset" -> group(a[2]).nodes.remove(node);
                    default -> throw new IllegalArgumentException("perm value must be true, false or unset");
                }
            }
            case "user parent" -> {
                Set<String> set = parents.computeIfAbsent(server.getOfflinePlayer(a[2]).getUniqueId(), k -> ConcurrentHashMap.newKeySet());
                group(a[5]);
                if (a[4].equalsIgnoreCase("add")) {
                    set.add(a[5].toLowerCase(Locale.ROOT));
                } else {
                    set.remove(a[5].toLowerCase(Locale.ROOT));
                }
            }
            default -> throw new IllegalArgumentException("unknown lp directive");
        }
        server.print("[lp] " + String.join(" ", List.of(a).subList(1, a.length)));
    }

    private GroupData group(String name) {
        return groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new GroupData());
    }

    private User user(UUID id) {
        return api(User.class, (m, a) -> switch (m.getName()) {
            case "getUniqueId" -> id;
            // Gives default plus the direct parents and ignores its query options; the real method
            // also follows groups inherited through other groups and applies the contexts.
            case "getInheritedGroups" -> {
                Set<String> names = new LinkedHashSet<>(List.of("default"));
                names.addAll(parents.getOrDefault(id, Set.of()));
                List<Group> result = new ArrayList<>();
                names.forEach(n -> result.add(groupApi(n)));
                yield result;
            }
            default -> UNSUPPORTED;
        });
    }

    private Group groupApi(String name) {
        GroupData data = group(name);
        CachedPermissionData permissions = api(CachedPermissionData.class, (m, a) ->
                m.getName().equals("getPermissionMap") ? Map.copyOf(data.nodes) : UNSUPPORTED);
        CachedDataManager cached = api(CachedDataManager.class, (m, a) ->
                m.getName().equals("getPermissionData") ? permissions : UNSUPPORTED);
        return api(Group.class, (m, a) -> switch (m.getName()) {
            case "getName" -> name.toLowerCase(Locale.ROOT);
            case "getWeight" -> data.weight == null ? OptionalInt.empty() : OptionalInt.of(data.weight);
            case "getCachedData" -> cached;
            default -> UNSUPPORTED;
        });
    }

    private static final Object UNSUPPORTED = new Object();

    private interface Calls {
        Object call(Method method, Object[] args);
    }

    private static <T> T api(Class<T> type, Calls calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return "StandIn" + type.getSimpleName();
                default: break;
            }
            Object result = calls.call(method, args == null ? new Object[0] : args);
            if (result == UNSUPPORTED) {
                throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName() + " is not in the stand-in");
            }
            return result;
        }));
    }
}
