// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The server: plug-ins, players, worlds, commands, events and services of one host. */
final class StandInServer implements Server, PluginManager, EventBus.Owner {
    private final File workDir;
    private final Consumer<String> out;
    final Scheduler scheduler;
    private final EventBus events;
    private final StandInCommandMap commandMap = new StandInCommandMap();
    private final StandInServices services = new StandInServices();
    private final StandInMessenger messenger = new StandInMessenger();
    private final Permissions permissions = new Permissions();
    private final StandInConsole console = new StandInConsole(this);
    private final Logger logger;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<UUID, PlayerData> known = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final List<StandInPlayer> onlineOrder = new CopyOnWriteArrayList<>();
    private final List<World> worlds = new ArrayList<>();

    StandInServer(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        this.scheduler = new Scheduler("Server");
        this.events = new EventBus(scheduler::isMainThread);
        this.logger = logger("Server");
        worlds.add(new StandInWorld(this, "world", World.Environment.NORMAL));
        worlds.add(new StandInWorld(this, "world_nether", World.Environment.NETHER));
        // Installed beside the plug-ins: Vault with an economy, LuckPerms and PlaceholderAPI (enabled first).
        loadStandIn("Vault", StandInEconomy.class);
        loadStandIn("LuckPerms", StandInLuckPerms.class);
        loadStandIn("PlaceholderAPI", StandInPlaceholderApi.class);
    }

    // output

    void print(String line) {
        out.accept(line);
    }

    void print(String receiver, List<String> lines) {
        for (String line : lines) {
            out.accept("[" + receiver + "] " + line);
        }
    }

    Logger logger(String name) {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String message = formatter.formatMessage(record);
                if (record.getThrown() != null) {
                    message += (message.isEmpty() ? "" : ": ") + record.getThrown();
                    record.getThrown().printStackTrace();
                }
                print("[log] [" + name + "] " + record.getLevel().getName() + " " + message);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    Permissions permissions() {
        return permissions;
    }

    @Override
    public EventBus events() {
        return events;
    }

    /** Runs a job on the main thread without waiting for it. */
    void post(Runnable job) {
        scheduler.post(job);
    }

    void runOnMain(Runnable job) {
        scheduler.call(() -> {
            job.run();
            return null;
        });
    }

    // plug-ins

    /** Loads a plug-in: reads its plugin.yml, creates its main class and data folder, declares its commands and permissions. */
    JavaPlugin load(String pluginYml, ClassLoader loader, File file, Function<String, URL> resources) {
        Map<String, Object> yml;
        try {
            yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(pluginYml);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid plugin.yml", e);
        }
        String name = string(yml.get("name"));
        String main = string(yml.get("main"));
        if (name == null || main == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        List<String> dependencies = new ArrayList<>(strings(yml.get("depend")));
        dependencies.addAll(strings(yml.get("softdepend")));
        // A missing depend entry is skipped silently here, where Bukkit refuses to load a plug-in
        // whose hard dependency is absent; links go only to plug-ins already loaded.
        for (String dependency : dependencies) {
            if (loader instanceof BukkitHost.PluginLoader own && plugins.containsKey(dependency)) {
                own.dependencies.add(plugins.get(dependency).getClass().getClassLoader());
            }
        }
        List<String> authors = new ArrayList<>(strings(yml.get("author")));
        authors.addAll(strings(yml.get("authors")));
        // A plugin.yml without a version is accepted with an empty one, though Bukkit rejects such
        // a description.
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.getOrDefault("version", "")), main, authors);
        File dataFolder = new File(workDir, "plugins/" + name);
        // The data folder is made for every plug-in at load time; the real server leaves creating
        // it to the plug-in.
        dataFolder.mkdirs();
        JavaPlugin plugin;
        try {
            plugin = Class.forName(main, true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            Method init = JavaPlugin.class.getDeclaredMethod("init", Server.class, PluginDescriptionFile.class, File.class,
                    File.class, ClassLoader.class, Logger.class, Function.class);
            init.setAccessible(true);
            init.invoke(plugin, this, description, dataFolder, file, loader, logger(name), resources);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create the main class " + main + " of " + name, e);
        }
        plugins.put(name, plugin);
        permissions.declare(map(yml.get("permissions")), String.valueOf(yml.getOrDefault("default-permission", "op")));
        for (Map.Entry<String, Object> c : map(yml.get("commands")).entrySet()) {
            commandMap.register(c.getKey(), name, pluginCommand(c.getKey(), plugin, map(c.getValue())));
        }
        plugin.getLogger().info("Loading " + description.getFullName());
        plugin.onLoad();
        return plugin;
    }

    private void loadStandIn(String name, Class<? extends JavaPlugin> main) {
        load("name: " + name + "\nversion: stand-in\nmain: " + main.getName(), main.getClassLoader(), null, r -> null);
    }

    static String string(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(v -> result.add(String.valueOf(v)));
        } else if (value != null) {
            result.add(String.valueOf(value));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> m) {
            m.forEach((k, v) -> result.put(String.valueOf(k), v));
        }
        return result;
    }

    private static PluginCommand pluginCommand(String label, Plugin plugin, Map<String, Object> c) {
        try {
            Constructor<PluginCommand> ctor = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            ctor.setAccessible(true);
            PluginCommand command = ctor.newInstance(label, plugin);
            command.setDescription(string(c.getOrDefault("description", "")));
            command.setUsage(string(c.getOrDefault("usage", "")));
            command.setPermission(string(c.get("permission")));
            command.setPermissionMessage(string(c.get("permission-message")));
            command.setAliases(strings(c.get("aliases")));
            return command;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setEnabled(JavaPlugin plugin, boolean enabled) throws Throwable {
        Method m = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        m.setAccessible(true);
        try {
            m.invoke(plugin, enabled);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    void enableAll() {
        for (JavaPlugin plugin : new ArrayList<>(plugins.values())) {
            enablePlugin(plugin);
        }
    }

    void disableAll() {
        List<JavaPlugin> list = new ArrayList<>(plugins.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            disablePlugin(list.get(i));
        }
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            // No PluginEnableEvent is fired here, nor a PluginDisableEvent in disablePlugin,
            // though the real server fires both.
            setEnabled((JavaPlugin) plugin, true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getDescription().getFullName()
                    + " (Is it up to date?)", t);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), t);
        }
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        events.unregister(null, plugin);
        messenger.unregisterIncomingPluginChannel(plugin);
        messenger.unregisterOutgoingPluginChannel(plugin);
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }
    @Override public void callEvent(Event event) { events.call(event); }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        events.register(listener, plugin);
    }

    // players

    PlayerData data(UUID uuid, String name) {
        PlayerData d = known.computeIfAbsent(uuid, id -> new PlayerData(this, id, name));
        d.name = name;
        return d;
    }

    PlayerData knownByName(String name) {
        for (PlayerData d : known.values()) {
            if (d.name != null && d.name.equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    StandInPlayer addPlayer(PlayerData data, String ip) {
        InetSocketAddress address = new InetSocketAddress(ip, 50000 + (data.name.hashCode() & 0x3fff));
        StandInPlayer player = new StandInPlayer(this, data, address, worlds.get(0).getSpawnLocation());
        online.put(data.uuid, player);
        onlineOrder.add(player);
        return player;
    }

    /** Takes a player off the server: closes its inventory, fires the quit event, prints the quit message. */
    void quit(StandInPlayer player) {
        if (online.get(player.getUniqueId()) != player) {
            return;
        }
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        callEvent(event);
        online.remove(player.getUniqueId());
        onlineOrder.remove(player);
        player.data.played = true;
        if (event.getQuitMessage() != null) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(onlineOrder); }
    @Override public Player getPlayer(UUID id) { return online.get(id); }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : onlineOrder) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : onlineOrder) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) {
            return p;
        }
        PlayerData d = known.get(id);
        return d != null ? d : new PlayerData(this, id, null);
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) {
            return p;
        }
        PlayerData d = knownByName(name);
        // A name never known gets the offline-mode UUID with no network lookup, where an
        // online-mode server asks the profile service for the UUID.
        return d != null ? d : new PlayerData(this, BukkitHost.offlineUuid(name), name);
    }

    // server parts

    @Override public String getVersion() { return "StandIn-1.21.4 (MC: 1.21.4)"; }
    @Override public Logger getLogger() { return logger; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public Messenger getMessenger() { return messenger; }
    @Override public ConsoleCommandSender getConsoleSender() { return console; }
    @Override public CommandMap getCommandMap() { return commandMap; }
    @Override public boolean isPrimaryThread() { return scheduler.isMainThread(); }
    @Override public List<World> getWorlds() { return List.copyOf(worlds); }
    @Override public File getWorldContainer() { return workDir; }

    @Override
    public PluginCommand getPluginCommand(String name) {
        Command command = commandMap.getCommand(name);
        return command instanceof PluginCommand p ? p : null;
    }

    /** Runs a command line (without slash); an unknown command gets the server's answer. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        // Runs on whatever thread calls it, whereas the real server refuses command dispatch off
        // the main thread.
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        // Every online player gets the text with no check of the bukkit.broadcast.user permission
        // that the real server sends by.
        for (Player p : onlineOrder) {
            p.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count;
    }

    @Override
    public World getWorld(String name) {
        for (World w : worlds) {
            if (w.getName().equalsIgnoreCase(name)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World w : worlds) {
            if (w.getUID().equals(uid)) {
                return w;
            }
        }
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return new StandInInventory(owner, size, title);
    }

    // plug-in messaging

    /** The proxy of a {@link Network}, which takes the {@code BungeeCord} channel; null for a lone server. */
    volatile java.util.function.BiConsumer<StandInPlayer, byte[]> proxy;

    /** A plug-in message a player carries to the proxy: handed to the network's proxy, else printed. */
    void pluginMessage(StandInPlayer player, String channel, byte[] message) {
        if (proxy != null && channel.equals("BungeeCord")) {
            proxy.accept(player, message);
            return;
        }
        player.print("[plugin message] " + channel + " " + message.length + " bytes");
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // Only the first online player carries the message, and none when nobody is online, where
        // the real server sends it through every online player.
        for (Player p : onlineOrder) {
            p.sendPluginMessage(source, channel, message);
            return;
        }
    }

}
