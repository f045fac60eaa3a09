// Stand-in for a BungeeCord player connection (ProxiedPlayer / PendingConnection of the real API), not the real proxy.
package standin.bungee;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One player: name, UUID, address and permissions (op, or single nodes). Answers the members the
 * plug-ins call; any other member throws.
 */
final class StandInConnection implements InvocationHandler {

    private final BungeeHost host;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    volatile boolean op;
    final Map<String, Boolean> perms = new ConcurrentHashMap<>();

    StandInConnection(BungeeHost host, String name, UUID uuid, String ip) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
        this.address = new InetSocketAddress(ip, 25565);
    }

    Object proxy(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getName", "toString": return name;
            case "getUniqueId": return uuid;
            case "getAddress": return address;
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == args[0];
            case "hasPermission": {
                Boolean node = perms.get((String) args[0]);
                return node != null ? node : op;
            }
            case "sendMessage": {
                String kind = args.length > 1 && args[0] == ChatMessageType.ACTION_BAR ? "[actionbar] " : "";
                for (Object arg : args) {
                    if (arg instanceof String s) host.print("[" + name + "] " + kind + BungeeHost.text(s));
                    else if (arg instanceof BaseComponent[] c) host.print("[" + name + "] " + kind + BungeeHost.text(c));
                    else if (arg instanceof BaseComponent c) host.print("[" + name + "] " + kind + BungeeHost.text(c));
                }
                return null;
            }
            case "disconnect": {
                Object reason = args == null || args.length == 0 ? "" : args[0];
                String text = reason instanceof String s ? BungeeHost.text(s)
                        : reason instanceof BaseComponent[] c ? BungeeHost.text(c) : BungeeHost.text((BaseComponent) reason);
                if (proxy instanceof net.md_5.bungee.api.connection.ProxiedPlayer p) host.proxy.disconnect(p, text);
                else host.print("[" + name + "] [kicked] " + text);
                return null;
            }
            default: throw new UnsupportedOperationException(method.getName() + " is not in the BungeeCord stand-in");
        }
    }
}
