// Stand-in for the BungeeCord proxy (host side, over the real bungeecord-api), not the real proxy.
package standin.bungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginDescription;
import org.yaml.snakeyaml.Yaml;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

/**
 * Runs BungeeCord plug-ins: the real API's plug-in manager, commands and events, with players,
 * console and scheduler of this stand-in. Console lines are directives or console commands.
 */
public class BungeeHost {

    final Path workDir;
    final StandInProxy proxy;
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<String> output = new ArrayList<>();
    private int mark;
    private boolean echo;
    private boolean stopped;

    public BungeeHost(Path workDir) {
        this.workDir = workDir.toAbsolutePath();
        this.proxy = new StandInProxy(this);
        try {
            // The real API refuses a second instance; a stopped host's proxy may be replaced.
            Field instance = ProxyServer.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, proxy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads a plug-in jar by its bungee.yml (or plugin.yml), in its own plug-in class loader. */
    public void loadPlugin(Path jar) {
        // Plug-ins are loaded, and later enabled, in the order given; there is no ordering by
        // depends or softdepends as the real proxy's plug-in manager does.
        try (JarFile file = new JarFile(jar.toFile())) {
            var entry = file.getEntry("bungee.yml") != null ? file.getEntry("bungee.yml") : file.getEntry("plugin.yml");
            PluginDescription desc;
            try (InputStream in = file.getInputStream(entry)) {
                desc = describe(in);
            }
            Class<?> loaderClass = Class.forName("net.md_5.bungee.api.plugin.PluginClassloader");
            Constructor<?> ctor = loaderClass.getDeclaredConstructor(ProxyServer.class, PluginDescription.class, File.class, ClassLoader.class);
            ctor.setAccessible(true);
            ClassLoader loader = (ClassLoader) ctor.newInstance(proxy, desc, jar.toFile(), null);
            // The plug-in's constructor binds it to its class loader, as on the real proxy.
            Plugin plugin = (Plugin) loader.loadClass(desc.getMain()).getDeclaredConstructor().newInstance();
            plugin.onLoad();
            plugins.add(plugin);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load " + jar, e);
        }
    }

    /** Loads the plug-in whose bungee.yml is on the context class path (tests). */
    public void loadPluginFromClasspath() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            URL url = cl.getResource("bungee.yml");
            PluginDescription desc;
            try (InputStream in = url.openStream()) {
                desc = describe(in);
            }
            Class<?> main = cl.loadClass(desc.getMain());
            // Outside a plug-in class loader the API's constructors refuse to run, so the instance
            // is made without one and given its proxy and description as the class loader would.
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Plugin plugin = (Plugin) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, main);
            Method init = Plugin.class.getDeclaredMethod("init", ProxyServer.class, PluginDescription.class);
            init.setAccessible(true);
            init.invoke(plugin, proxy, desc);
            plugin.onLoad();
            plugins.add(plugin);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the plug-in from the class path", e);
        }
    }

    private PluginDescription describe(InputStream in) {
        Map<?, ?> yml = new Yaml().load(new InputStreamReader(in, StandardCharsets.UTF_8));
        PluginDescription desc = new PluginDescription();
        // Only name, main and version are read; depends, soft depends, author and description stay
        // unset, whereas the real proxy reads the whole file into the description.
        desc.setName(String.valueOf(yml.get("name")));
        desc.setMain(String.valueOf(yml.get("main")));
        desc.setVersion(String.valueOf(yml.get("version")));
        // The data folder is plugins/<name>/ beside this file.
        desc.setFile(workDir.resolve("plugins").resolve(desc.getName() + ".jar").toFile());
        return desc;
    }

    public void start() {
        for (Plugin plugin : plugins) {
            try {
                plugin.onEnable();
            } catch (Throwable t) {
                proxy.getLogger().log(java.util.logging.Level.SEVERE, "Exception encountered when enabling " + plugin.getDescription().getName(), t);
            }
        }
    }

    /** One console line: a directive, or a console command. */
    public void input(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) return;
        String[] a = trimmed.split(" ");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 ? a[2] : "127.0.0.1",
                        a.length > 3 ? UUID.fromString(a[3]) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + a[1]).getBytes(StandardCharsets.UTF_8)));
                case "quit" -> player(a[1]).ifPresent(p -> proxy.disconnect(p, null));
                case "chat" -> player(a[1]).ifPresent(p -> chat(p, trimmed.substring(trimmed.indexOf(' ', 5) + 1)));
                case "tab" -> player(a[1]).ifPresent(p -> {
                    List<String> suggestions = new ArrayList<>();
                    String text = trimmed.substring(trimmed.indexOf(' ', 4) + 1);
                    // No TabCompleteEvent is called with the suggestions, unlike the real proxy,
                    // which calls one after offering the line to its commands.
                    proxy.getPluginManager().dispatchCommand(p, text.substring(1), suggestions);
                    print("[" + p.getName() + "] [tab] " + String.join(", ", suggestions));
                });
                case "op", "deop" -> player(a[1]).ifPresent(p -> connection(p).op = a[0].equals("op"));
                case "perm" -> player(a[1]).ifPresent(p -> {
                    if (a[3].equals("unset")) connection(p).perms.remove(a[2]);
                    else connection(p).perms.put(a[2], Boolean.parseBoolean(a[3]));
                });
                case "wait" -> Thread.sleep(Long.parseLong(a[1]) * 50L);
                case "stop" -> stop();
                default -> {
                    if (!proxy.getPluginManager().dispatchCommand(proxy.getConsole(), trimmed)) {
                        print("[CONSOLE] Command not found");
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException e) {
            print("[CONSOLE] Bad directive '" + trimmed + "': " + e);
        }
    }

    private java.util.Optional<ProxiedPlayer> player(String name) {
        ProxiedPlayer p = proxy.getPlayer(name);
        if (p == null) print("[CONSOLE] No player " + name + " online");
        return java.util.Optional.ofNullable(p);
    }

    private static StandInConnection connection(ProxiedPlayer p) {
        return (StandInConnection) java.lang.reflect.Proxy.getInvocationHandler(p);
    }

    private void join(String name, String ip, UUID uuid) throws InterruptedException {
        if (proxy.getPlayer(uuid) != null || proxy.getPlayer(name) != null) {
            print("[CONSOLE] " + name + " is already online");
            return;
        }
        StandInConnection conn = new StandInConnection(this, name, uuid, ip);
        CountDownLatch login = new CountDownLatch(1);
        // Only LoginEvent and PostLoginEvent are called here; the real proxy calls PreLoginEvent
        // before them and server connect events after them.
        LoginEvent event = new LoginEvent((PendingConnection) conn.proxy(PendingConnection.class), (result, error) -> login.countDown());
        proxy.getPluginManager().callEvent(event);
        login.await(10, TimeUnit.SECONDS);
        if (event.isCancelled()) {
            print("[" + name + "] [kicked] " + text(event.getReason()));
            return;
        }
        ProxiedPlayer player = (ProxiedPlayer) conn.proxy(ProxiedPlayer.class);
        proxy.players.put(uuid, player);
        proxy.getLogger().info(name + " (" + uuid + ") has connected from /" + ip);
        CountDownLatch post = new CountDownLatch(1);
        proxy.getPluginManager().callEvent(new PostLoginEvent(player, null, (result, error) -> post.countDown()));
        post.await(10, TimeUnit.SECONDS);
    }

    private void chat(ProxiedPlayer player, String message) {
        ChatEvent event = new ChatEvent(player, null, message);
        proxy.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // What no proxy command takes goes on to the backend server.
        if (!event.isCommand() || !proxy.getPluginManager().dispatchCommand(player, message.substring(1))) {
            print("[server] <" + player.getName() + "> " + message);
        }
    }

    void fireDisconnect(ProxiedPlayer player) {
        proxy.getPluginManager().callEvent(new PlayerDisconnectEvent(player));
        proxy.getLogger().info(player.getName() + " has disconnected");
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public String awaitOutput(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            int from = mark;
            while (true) {
                for (int i = from; i < output.size(); i++) {
                    if (output.get(i).contains(fragment)) return output.get(i);
                }
                from = output.size();
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    public void clearOutput() {
        synchronized (output) {
            mark = output.size();
        }
    }

    void print(String line) {
        synchronized (output) {
            output.add(line);
            if (echo) System.out.println(line);
            output.notifyAll();
        }
    }

    /** Plain text of components, then each click and hover event. */
    static String text(BaseComponent... components) {
        if (components == null) return "";
        StringBuilder events = new StringBuilder();
        for (BaseComponent c : components) collectEvents(c, events);
        return (BaseComponent.toPlainText(components) + events).replace("\n", " | ");
    }

    private static void collectEvents(BaseComponent c, StringBuilder out) {
        if (c == null) return;
        ClickEvent click = c.getClickEvent();
        if (click != null) out.append(" {click ").append(click.getAction().name().toLowerCase()).append(' ').append(click.getValue()).append('}');
        HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            for (Content content : hover.getContents()) {
                if (content instanceof Text t) {
                    Object v = t.getValue();
                    out.append(" {hover ").append(v instanceof BaseComponent[] bc ? BaseComponent.toPlainText(bc) : String.valueOf(v)).append('}');
                }
            }
        }
        if (c.getExtra() != null) c.getExtra().forEach(e -> collectEvents(e, out));
    }

    static String text(String legacy) {
        return ChatColor.stripColor(legacy).replace("\n", " | ");
    }

    public void stop() {
        if (stopped) return;
        stopped = true;
        // Players stay online and get no PlayerDisconnectEvent, whereas the real proxy disconnects
        // every player before disabling its plug-ins.
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                proxy.getLogger().log(java.util.logging.Level.SEVERE, "Exception disabling " + plugin.getDescription().getName(), t);
            }
            proxy.getPluginManager().unregisterCommands(plugin);
            proxy.getPluginManager().unregisterListeners(plugin);
            proxy.getScheduler().cancel(plugin);
        }
        proxy.scheduler.shutdown();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar bungee-stand-in-host.jar <workDir> <plugin jars...>");
            System.exit(2);
        }
        BungeeHost host = new BungeeHost(Path.of(args[0]));
        host.echo = true;
        for (int i = 1; i < args.length; i++) host.loadPlugin(Path.of(args[i]));
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) host.input(line);
        host.stop();
        System.exit(0);
    }
}
