// Stand-in for the BungeeCord proxy server (ProxyServer of the real API), not the real proxy.
package standin.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** The proxy the plug-ins see: players, console, scheduler, logger and the real plug-in manager. */
final class StandInProxy extends ProxyServer {

    private final BungeeHost host;
    final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getAnonymousLogger();
    private final CommandSender console;
    final StandInScheduler scheduler;
    private final PluginManager pluginManager;
    private final ProxyConfig config = (ProxyConfig) java.lang.reflect.Proxy.newProxyInstance(
            ProxyConfig.class.getClassLoader(), new Class<?>[] {ProxyConfig.class}, (p, m, a) -> {
                // Only what the plug-in manager asks for: commands are not logged, none disabled.
                Class<?> r = m.getReturnType();
                if (r == boolean.class) return false;
                if (r == int.class) return 0;
                if (Collection.class.isAssignableFrom(r)) return List.of();
                if (Map.class.isAssignableFrom(r)) return Map.of();
                return null;
            });

    StandInProxy(BungeeHost host) {
        this.host = host;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                String msg = record.getMessage() == null ? "" : record.getMessage();
                if (record.getParameters() != null) msg = MessageFormat.format(msg, record.getParameters());
                // Plug-in loggers put "[Name] " before each message.
                String source = "BungeeCord";
                if (msg.startsWith("[") && msg.indexOf("] ") > 0) {
                    source = msg.substring(1, msg.indexOf("] "));
                    msg = msg.substring(msg.indexOf("] ") + 2);
                }
                if (record.getThrown() != null) {
                    msg += " : " + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                host.print("[log] [" + source + "] " + record.getLevel() + " " + msg);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        this.console = new StandInConsole(host);
        this.scheduler = new StandInScheduler(logger);
        this.pluginManager = new PluginManager(this);
    }

    void disconnect(ProxiedPlayer player, String reason) {
        if (players.remove(player.getUniqueId()) == null) return;
        if (reason != null) host.print("[" + player.getName() + "] [kicked] " + reason);
        host.fireDisconnect(player);
    }

    @Override public String getName() { return "BungeeCord stand-in"; }
    @Override public String getVersion() { return "1.21-R0.4 stand-in"; }
    @Override public String getTranslation(String name, Object... args) {
        return name.equals("no_permission") ? "You do not have permission to execute this command!" : name;
    }
    @Override public Logger getLogger() { return logger; }
    @Override public Collection<ProxiedPlayer> getPlayers() { return Collections.unmodifiableCollection(players.values()); }
    @Override public ProxiedPlayer getPlayer(String name) {
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { return uuid == null ? null : players.get(uuid); }
    @Override public Map<String, ServerInfo> getServers() { return Map.of(); }
    @Override public ServerInfo getServerInfo(String name) { return null; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
    @Override public ReconnectHandler getReconnectHandler() { return null; }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
    @Override public void stop() { host.stop(); }
    @Override public void stop(String reason) { host.stop(); }
    @Override public void registerChannel(String channel) { }
    @Override public void unregisterChannel(String channel) { }
    @Override public Collection<String> getChannels() { return List.of(); }
    @Override public String getGameVersion() { return "1.21"; }
    @Override public int getProtocolVersion() { return 767; }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
    @Override public CommandSender getConsole() { return console; }
    @Override public File getPluginsFolder() { return host.workDir.resolve("plugins").toFile(); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public void broadcast(String message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }
    @Override public void broadcast(BaseComponent... message) {
        players.values().forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
    }
    @Override public void broadcast(BaseComponent message) { broadcast(new BaseComponent[] {message}); }
    @Override public Collection<String> getDisabledCommands() { return List.of(); }
    @Override public ProxyConfig getConfig() { return config; }
    @Override public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        return players.values().stream().filter(p -> p.getName().toLowerCase().startsWith(partialName.toLowerCase())).toList();
    }
    @Override public Title createTitle() { throw unsupported(); }
    @Override public Unsafe unsafe() { throw unsupported(); }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("not in the BungeeCord stand-in");
    }
}
