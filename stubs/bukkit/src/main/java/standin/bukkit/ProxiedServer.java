// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.nio.file.Path;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/** One server of a {@link Network}, created in its own class loader: its host, its output and its link to the proxy. */
public final class ProxiedServer implements Network.Node {
    private final BukkitHost host;
    private final StandInServer server;

    public ProxiedServer(Path workDir, Consumer<String> out, BiConsumer<String, byte[]> proxy) {
        host = new BukkitHost(workDir);
        host.sink = out;
        server = host.server();
        server.proxy = (player, message) -> proxy.accept(player.getName(), message);
    }

    @Override public void loadPlugin(Path jar) { host.loadPlugin(jar); }
    @Override public void loadPluginFromClasspath() { host.loadPluginFromClasspath(); }
    @Override public void start() { host.start(); }
    @Override public void input(String line) { host.input(line); }
    @Override public void stop() { host.stop(); }

    @Override
    public String[] player(String name) {
        Player p = server.getPlayerExact(name);
        return p == null ? null : new String[] {p.getAddress().getAddress().getHostAddress(), p.getUniqueId().toString()};
    }

    @Override
    public boolean deliver(byte[] message) {
        return server.scheduler.call(() -> {
            for (Player p : server.getOnlinePlayers()) {
                server.getMessenger().dispatchIncomingMessage(p, "BungeeCord", message);
                return true;
            }
            return false;
        });
    }
}
