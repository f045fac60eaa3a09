// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * A plain Velocity proxy: loads plug-ins from their velocity-plugin.json, builds their main class through Guice,
 * fires their events, keeps players, console and commands, and prints every message as one line
 * {@code [Receiver] text}. Console lines are directives (join, quit, chat, op, deop, perm, tab, wait, stop) or
 * console commands.
 */
public final class VelocityHost implements ProxyServer {

    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final Path workDir;
    private final HostEventManager events = new HostEventManager(this);
    private final HostCommandManager commands = new HostCommandManager();
    private final HostScheduler scheduler = new HostScheduler(this);
    private final HostConsole console = new HostConsole(this);
    private final Map<String, HostPlayer> players = new LinkedHashMap<>();
    private final Map<String, Map<String, Boolean>> permissions = new HashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final List<URLClassLoader> loaders = new ArrayList<>();
    private final List<String> lines = new ArrayList<>();
    private final Handler julHandler;
    private int mark;
    private boolean echo;
    private boolean stopped;

    public VelocityHost(Path workDir) {
        this.workDir = workDir;
        this.julHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel().intValue() >= Level.INFO.intValue()) {
                    String level = record.getLevel() == Level.SEVERE ? "ERROR" : record.getLevel() == Level.WARNING ? "WARN" : "INFO";
                    log(record.getLoggerName(), level, new SimpleFormatter().formatMessage(record), record.getThrown());
                }
            }

            @Override public void flush() { }
            @Override public void close() { }
        };
        Logger.getLogger("").addHandler(julHandler);
    }

    // ---- loading and life cycle ----

    public void loadPlugin(Path jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, VelocityHost.class.getClassLoader());
            loaders.add(loader);
            URL descriptor = loader.findResource("velocity-plugin.json");
            if (descriptor == null) {
                throw new IllegalArgumentException(jar + " has no velocity-plugin.json");
            }
            construct(loader, descriptor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void loadPluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL descriptor = loader.getResource("velocity-plugin.json");
        if (descriptor == null) {
            throw new IllegalStateException("no velocity-plugin.json on the class path");
        }
        try {
            construct(loader, descriptor);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void construct(ClassLoader loader, URL descriptor) throws IOException {
        JsonObject desc;
        try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) {
            desc = JsonParser.parseReader(reader).getAsJsonObject();
        }
        // Only id, name, main and version are read from the descriptor, so declared dependencies
        // are ignored and plug-ins load in the order given, unlike Velocity, which sorts them by
        // dependency and refuses one whose required dependency is missing.
        String id = desc.get("id").getAsString();
        String name = desc.has("name") ? desc.get("name").getAsString() : id;
        Path dataDirectory = workDir.resolve("plugins").resolve(id);
        Class<?> main;
        try {
            main = Class.forName(desc.get("main").getAsString(), true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("main class of " + id + " not found", e);
        }
        HostLogger logger = new HostLogger(this, name);
        Object plugin = Guice.createInjector(new AbstractModule() {
            @Override
            protected void configure() {
                // Only the proxy, the logger and the data directory are bound, so a plug-in whose
                // constructor asks for another type Velocity injects, such as PluginContainer,
                // PluginDescription, CommandManager or EventManager, fails here.
                bind(ProxyServer.class).toInstance(VelocityHost.this);
                bind(org.slf4j.Logger.class).toInstance(logger);
                bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
            }
        }).getInstance(main);
        events.register(plugin, plugin);
        log("host", "INFO", "Loaded plugin " + id + " " + (desc.has("version") ? desc.get("version").getAsString() : ""), null);
    }

    public void start() {
        events.fire(new ProxyInitializeEvent());
        log("host", "INFO", "Done", null);
    }

    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        events.fire(new ProxyShutdownEvent());
        scheduler.shutdown();
        Logger.getLogger("").removeHandler(julHandler);
        for (URLClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
                // the jar is being left anyway
            }
        }
    }

    // ---- console ----

    /** Handles one console line: a directive, or else a console command; returns once the tasks it started have run. */
    public void input(String line) {
        String text = line.strip();
        if (text.isEmpty()) {
            return;
        }
        String[] w = text.split(" +");
        String[] three = line.stripLeading().split(" +", 3); // a chat or tab text keeps its trailing space
        String rest = three.length > 2 ? three[2] : "";
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1], w.length > 2 ? w[2] : "127.0.0.1",
                    w.length > 3 ? UUID.fromString(w[3]) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + w[1]).getBytes(StandardCharsets.UTF_8)));
            case "quit" -> withPlayer(w[1], p -> remove(p));
            case "chat" -> withPlayer(w[1], p -> chat(p, rest));
            case "tab" -> tab(w[1], rest);
            case "op" -> { synchronized (this) { ops.add(w[1].toLowerCase(Locale.ROOT)); } }
            case "deop" -> { synchronized (this) { ops.remove(w[1].toLowerCase(Locale.ROOT)); } }
            case "perm" -> setPermission(w[1], w[2], w[3]);
            case "wait" -> sleep(Long.parseLong(w[1]) * 50);
            case "stop" -> stop();
            default -> dispatch(console, text);
        }
        scheduler.awaitIdle(10_000);
    }

    private void join(String name, String ip, UUID uuid) {
        if (getPlayer(name).isPresent()) {
            print(name, "[kicked] You are already connected to this proxy!");
            return;
        }
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(InetAddress.getByName(ip), 0);
        } catch (IOException e) {
            print("host", "Bad address " + ip);
            return;
        }
        HostPlayer player = new HostPlayer(this, name, uuid, address);
        // Only LoginEvent and PostLoginEvent are fired for a join; Velocity also fires earlier
        // events such as PreLoginEvent, and later ones for connecting to a backend server.
        LoginEvent login = events.fire(new LoginEvent(player));
        if (!login.getResult().isAllowed()) {
            print(name, "[kicked] " + login.getResult().getReasonComponent().map(VelocityHost::plain).orElse(""));
            return;
        }
        synchronized (this) {
            players.put(name.toLowerCase(Locale.ROOT), player);
        }
        events.fire(new PostLoginEvent(player));
    }

    private void chat(HostPlayer player, String message) {
        if (message.startsWith("/")) {
            dispatch(player, message.substring(1));
            return;
        }
        if (events.fire(new PlayerChatEvent(player, message)).getResult().isAllowed()) {
            print("server", "<" + player.getUsername() + "> " + message);
        }
    }

    /** Runs a command line (no slash) for a source; a player's unknown command goes on to the backend server. */
    private void dispatch(CommandSource source, String line) {
        if (!events.fire(new CommandExecuteEvent(source, line)).getResult().isAllowed()) {
            return;
        }
        if (!commands.execute(source, line)) {
            if (source instanceof Player player) {
                print("server", "<" + player.getUsername() + "> /" + line);
            } else {
                print("CONSOLE", "Unknown command: " + line);
            }
        }
    }

    private void tab(String name, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (name.equalsIgnoreCase("console")) {
            print("CONSOLE", "[tab] " + String.join(", ", commands.suggest(console, command)));
        } else {
            withPlayer(name, p -> print(p.getUsername(), "[tab] " + String.join(", ", commands.suggest(p, command))));
        }
    }

    private synchronized void setPermission(String name, String node, String value) {
        Map<String, Boolean> nodes = permissions.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new HashMap<>());
        if (value.equalsIgnoreCase("unset")) {
            nodes.remove(node);
        } else {
            nodes.put(node, Boolean.parseBoolean(value));
        }
    }

    synchronized boolean hasPermission(String name, String node) {
        Boolean value = permissions.getOrDefault(name.toLowerCase(Locale.ROOT), Map.of()).get(node);
        // A node with no stored value falls back to the op list; Velocity has no ops and, without
        // a permissions plug-in, answers false for every node a player is asked about.
        return value != null ? value : ops.contains(name.toLowerCase(Locale.ROOT));
    }

    private void withPlayer(String name, java.util.function.Consumer<HostPlayer> action) {
        HostPlayer player;
        synchronized (this) {
            player = players.get(name.toLowerCase(Locale.ROOT));
        }
        if (player == null) {
            print("host", name + " is not online");
        } else {
            action.accept(player);
        }
    }

    void disconnect(HostPlayer player, String reason) {
        if (remove(player)) {
            print(player.getUsername(), "[kicked] " + reason);
        }
    }

    /**
     * Removing a player, by quit or by kick, fires no DisconnectEvent here, while Velocity fires
     * one whenever a player leaves.
     */
    private synchronized boolean remove(HostPlayer player) {
        return players.remove(player.getUsername().toLowerCase(Locale.ROOT), player);
    }

    private static void sleep(long millis) {
        try {
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- output ----

    /** Prints each line of a message prefixed with its receiver; following lines of a tagged message keep the tag. */
    void print(String receiver, String text) {
        String tag = text.startsWith("[kicked] ") ? "[kicked] " : "";
        String[] parts = text.split("\n", -1);
        synchronized (this) {
            for (int i = 0; i < parts.length; i++) {
                emit("[" + receiver + "] " + (i > 0 ? tag : "") + parts[i]);
            }
        }
    }

    void log(String name, String level, String message, Throwable thrown) {
        print("log", "[" + name + "] " + level + " " + message + (thrown == null ? "" : ": " + thrown));
        if (thrown != null) {
            thrown.printStackTrace();
        }
    }

    void logError(String message, Throwable thrown) {
        log("host", "ERROR", message, thrown);
    }

    private synchronized void emit(String line) {
        lines.add(line);
        if (echo) {
            System.out.println(line);
        }
        notifyAll();
    }

    /** Plain text of a component, then its click and hover events. */
    static String plain(Component component) {
        StringBuilder out = new StringBuilder(PLAIN.serialize(component));
        appendEvents(component, out);
        return out.toString();
    }

    private static void appendEvents(Component component, StringBuilder out) {
        ClickEvent click = component.clickEvent();
        if (click != null) {
            out.append(" {click ").append(ClickEvent.Action.NAMES.key(click.action())).append(' ').append(click.value()).append('}');
        }
        HoverEvent<?> hover = component.hoverEvent();
        if (hover != null && hover.value() instanceof Component text) {
            out.append(" {hover ").append(PLAIN.serialize(text)).append('}');
        }
        for (Component child : component.children()) {
            appendEvents(child, out);
        }
    }

    public synchronized List<String> output() {
        return List.copyOf(lines);
    }

    public synchronized void clearOutput() {
        mark = lines.size();
    }

    public synchronized String awaitOutput(String fragment, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int i = mark;
        while (true) {
            for (; i < lines.size(); i++) {
                if (lines.get(i).contains(fragment)) {
                    return lines.get(i);
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    // ---- ProxyServer ----

    @Override
    public synchronized Optional<Player> getPlayer(String username) {
        return Optional.ofNullable(players.get(username.toLowerCase(Locale.ROOT)));
    }

    @Override
    public synchronized Optional<Player> getPlayer(UUID uuid) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(uuid)).<Player>map(p -> p).findFirst();
    }

    @Override
    public synchronized Collection<Player> getAllPlayers() {
        return List.copyOf(players.values());
    }

    @Override public ConsoleCommandSource getConsoleCommandSource() { return console; }
    @Override public EventManager getEventManager() { return events; }
    @Override public CommandManager getCommandManager() { return commands; }
    @Override public Scheduler getScheduler() { return scheduler; }

    /** {@code <workDir> <plugin jars...>}: reads directives from standard input until {@code stop} or its end. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java -jar velocity-stand-in-1.0.0-host.jar <workDir> <plugin jars...>");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            if (h instanceof ConsoleHandler) {
                root.removeHandler(h);
            }
        }
        VelocityHost host = new VelocityHost(Path.of(args[0]));
        host.echo = true;
        for (int i = 1; i < args.length; i++) {
            host.loadPlugin(Path.of(args[i]));
        }
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop")) {
            try {
                host.input(line);
            } catch (RuntimeException e) {
                host.logError("Bad line: " + line, e);
            }
        }
        host.stop();
        System.exit(0);
    }
}
