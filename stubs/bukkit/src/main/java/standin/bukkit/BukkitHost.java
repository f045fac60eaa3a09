// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * The Bukkit/Paper stand-in host: loads plug-ins, runs the server and takes console lines, each
 * either a directive acting as a player would (join, chat, move...) or a console command.
 * Everything players and the console receive is printed, one line each, after the receiver's name.
 */
public final class BukkitHost {
    private final File workDir;
    private final OutputLog log = new OutputLog();
    /** Where a network takes this server's output lines. */
    volatile java.util.function.Consumer<String> sink;
    private final StandInServer server;
    private boolean started;

    public BukkitHost(Path workDir) {
        this.workDir = workDir.toFile().getAbsoluteFile();
        this.workDir.mkdirs();
        this.server = new StandInServer(this.workDir, this::print);
        Bukkit.setServer(server);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // output

    private void print(String line) {
        log.print(line);
        if (sink != null) {
            sink.accept(line);
        }
    }

    public List<String> output() {
        return log.output();
    }

    /** The first line since the last {@link #clearOutput()} containing {@code fragment}, waiting for it; null on timeout. */
    public String awaitOutput(String fragment, long timeoutMillis) {
        return log.awaitOutput(fragment, timeoutMillis);
    }

    public void clearOutput() {
        log.clearOutput();
    }

    // plug-ins

    public void loadPlugin(Path jar) {
        try {
            PluginLoader loader = new PluginLoader(jar.toUri().toURL());
            URL yml = loader.findResource("plugin.yml");
            if (yml == null) {
                throw new IllegalArgumentException(jar + " holds no plugin.yml");
            }
            server.load(read(yml), loader, jar.toFile(), loader::findResource);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + jar, e);
        }
    }

    /** A plug-in's own loader; it also finds the classes of the plug-ins it depends on that were loaded before it, as on Paper. */
    static final class PluginLoader extends URLClassLoader {
        final List<ClassLoader> dependencies = new ArrayList<>();

        PluginLoader(URL jar) {
            super(new URL[] {jar}, BukkitHost.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return super.findClass(name);
            } catch (ClassNotFoundException e) {
                for (ClassLoader dependency : dependencies) {
                    try {
                        return dependency.loadClass(name);
                    } catch (ClassNotFoundException notThere) {
                        // the next one may hold it
                    }
                }
                throw e;
            }
        }
    }

    public void loadPluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml on the class path");
        }
        try {
            server.load(read(yml), loader, null, loader::getResource);
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read " + yml, e);
        }
    }

    private static String read(URL url) throws IOException {
        var connection = url.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public void start() {
        server.scheduler.start();
        started = true;
        server.runOnMain(server::enableAll);
        server.getLogger().info("Done");
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        server.runOnMain(() -> {
            for (Player p : server.getOnlinePlayers()) {
                ((StandInPlayer) p).print("[kicked] Server closed");
                server.quit((StandInPlayer) p);
            }
            server.disableAll();
        });
        server.scheduler.stop();
        server.events().clear();
        if (Bukkit.getServer() == server) {
            Bukkit.setServer(null);
        }
    }

    // console input

    /** One console line: a directive or a console command; returns once the host has handled it. */
    public void input(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty()) {
            return;
        }
        String[] a = trimmed.split(" +");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(a);
                case "quit" -> onMain(a, 2, () -> server.quit(player(a[1])));
                case "chat" -> chat(a[1], trimmed.split(" +", 3).length > 2 ? trimmed.split(" +", 3)[2] : "");
                case "op" -> onMain(a, 2, () -> setOp(a[1], true));
                case "deop" -> onMain(a, 2, () -> setOp(a[1], false));
                case "perm" -> onMain(a, 4, () -> perm(a[1], a[2], a[3]));
                case "wait" -> server.scheduler.waitTicks(Long.parseLong(a[1]));
                case "stop" -> stop();
                case "move" -> onMain(a, 5, () -> move(a));
                case "damage" -> onMain(a, 3, () -> damage(player(a[1]), Double.parseDouble(a[2])));
                case "die" -> onMain(a, 2, () -> die(player(a[1])));
                case "click" -> onMain(a, 3, () -> click(player(a[1]), Integer.parseInt(a[2])));
                case "close" -> onMain(a, 2, () -> player(a[1]).closeInventory());
                case "tab" -> onMain(a, 3, () -> tab(player(a[1]), line.substring(line.indexOf('/') + 1)));
                case "eco" -> onMain(a, 2, () -> ((StandInEconomy) server.getPlugin("Vault")).directive(server, a));
                case "lp" -> onMain(a, 5, () -> ((StandInLuckPerms) server.getPlugin("LuckPerms")).directive(server, a));
                case "papi" -> onMain(a, 3, () -> ((StandInPlaceholderApi) server.getPlugin("PlaceholderAPI"))
                        .directive(server, a[1], trimmed.split(" +", 3)[2]));
                default -> onMain(a, 1, () -> command(server.getConsoleSender(), trimmed.startsWith("/") ? trimmed.substring(1) : trimmed));
            }
        } catch (HostError | ArrayIndexOutOfBoundsException | NumberFormatException e) {
            print("[host] " + (e instanceof HostError ? e.getMessage() : "bad directive: " + trimmed));
        } catch (RuntimeException e) {
            e.printStackTrace();
            print("[host] error: " + e);
        }
    }

    private static final class HostError extends RuntimeException {
        HostError(String message) {
            super(message);
        }
    }

    private void onMain(String[] a, int minArgs, Runnable job) {
        if (a.length < minArgs) {
            throw new HostError("bad directive: " + String.join(" ", a));
        }
        server.runOnMain(job);
    }

    private StandInPlayer player(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new HostError("no player " + name + " online");
        }
        return (StandInPlayer) p;
    }

    private void join(String[] a) {
        String name = a[1];
        String ip = a.length > 2 ? a[2] : "127.0.0.1";
        UUID uuid = a.length > 3 ? UUID.fromString(a[3]) : offlineUuid(name);
        if (server.getPlayerExact(name) != null) {
            throw new HostError(name + " is already online");
        }
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            throw new HostError("bad address " + ip);
        }
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, uuid);
        server.scheduler.callAsync(() -> server.callEvent(login));
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + "] [kicked] " + org.bukkit.ChatColor.stripColor(login.getKickMessage()));
            return;
        }
        server.runOnMain(() -> {
            StandInPlayer player = server.addPlayer(server.data(uuid, name), ip);
            PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
            server.callEvent(event);
            if (event.getJoinMessage() != null) {
                server.broadcastMessage(event.getJoinMessage());
            }
        });
    }

    private void setOp(String name, boolean op) {
        Player online = server.getPlayerExact(name);
        PlayerData data = online != null ? ((StandInPlayer) online).data : server.knownByName(name);
        if (data == null) {
            data = server.data(offlineUuid(name), name);
        }
        data.op = op;
        if (online != null) {
            online.sendMessage(op ? "\u00a77You are now op!" : "\u00a77You are no longer op!");
        }
    }

    private void perm(String name, String node, String value) {
        Player online = server.getPlayerExact(name);
        PlayerData data = online != null ? ((StandInPlayer) online).data : server.knownByName(name);
        if (data == null) {
            data = server.data(offlineUuid(name), name);
        }
        String key = node.toLowerCase(Locale.ROOT);
        switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> data.nodes.put(key, true);
            case "false" -> data.nodes.put(key, false);
            case "unset" -> data.nodes.remove(key);
            default -> throw new HostError("perm value must be true, false or unset");
        }
    }

    /** Chat as a player: a command line (slash) on the main thread, else the chat event off it. */
    private void chat(String name, String text) {
        StandInPlayer player = server.scheduler.call(() -> player(name));
        if (text.startsWith("/")) {
            server.runOnMain(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
                server.callEvent(event);
                if (!event.isCancelled()) {
                    command(event.getPlayer(), event.getMessage().substring(1));
                }
            });
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, new HashSet<>(server.getOnlinePlayers()));
        server.scheduler.callAsync(() -> {
            server.callEvent(event);
            if (!event.isCancelled()) {
                // The format gets the player's plain name, whereas CraftBukkit passes the display
                // name, so a changed display name never shows in chat here.
                String message = String.format(event.getFormat(), event.getPlayer().getName(), event.getMessage());
                for (Player recipient : event.getRecipients()) {
                    recipient.sendMessage(message);
                }
                server.getConsoleSender().sendMessage(message);
            }
        });
    }

    private void command(CommandSender sender, String line) {
        try {
            server.dispatchCommand(sender, line);
        } catch (CommandException e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            server.getLogger().log(java.util.logging.Level.SEVERE, e.getMessage(), cause);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
    }

    private void move(String[] a) {
        StandInPlayer player = player(a[1]);
        Location from = player.getLocation();
        World world = a.length > 5 ? server.getWorld(a[5]) : from.getWorld();
        if (world == null) {
            throw new HostError("no world " + a[5]);
        }
        Location to = new Location(world, Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]),
                from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.callEvent(event);
        if (!event.isCancelled()) {
            player.setLocation(event.getTo());
        }
    }

    private void damage(StandInPlayer player, double amount) {
        // Always a plain EntityDamageEvent with cause ENTITY_ATTACK and no damager, whereas the
        // server fires EntityDamageByEntityEvent for attacks.
        EntityDamageEvent event = new EntityDamageEvent(player, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        server.callEvent(event);
        if (!event.isCancelled()) {
            player.setHealth(player.getHealth() - event.getFinalDamage());
            if (player.getHealth() <= 0) {
                die(player);
            }
        }
    }

    /** The player dies where it stands, then respawns at the spawn of the first world. */
    private void die(StandInPlayer player) {
        player.setHealth(0);
        // Drops are an empty list and the inventory is left as it is, unlike the server, which
        // passes the inventory's items as drops.
        PlayerDeathEvent event = new PlayerDeathEvent(player, new ArrayList<>(), player.getName() + " died");
        server.callEvent(event);
        if (event.getDeathMessage() != null) {
            server.broadcastMessage(event.getDeathMessage());
        }
        // The respawn happens at once, with no PlayerRespawnEvent and no wait for the client,
        // unlike the server.
        player.setHealth(20);
        player.setLocation(server.getWorlds().get(0).getSpawnLocation());
    }

    /** Tab completion of a command line as the player's client asks for it: prints the suggestions. */
    private void tab(StandInPlayer player, String line) {
        // No tab-complete event is fired here, unlike Paper, and a line with no space gets no
        // suggestions, where the server would offer matching command names.
        String[] parts = line.split(" ", -1);
        org.bukkit.command.Command command = server.getCommandMap().getCommand(parts[0]);
        List<String> suggestions = command == null || parts.length < 2 ? List.of()
                : command.tabComplete(player, parts[0], java.util.Arrays.copyOfRange(parts, 1, parts.length));
        player.print("[tab] " + String.join(", ", suggestions));
    }

    StandInServer server() {
        return server;
    }

    private void click(StandInPlayer player, int slot) {
        if (player.getOpenInventory() == null) {
            throw new HostError(player.getName() + " has no inventory open");
        }
        server.callEvent(new InventoryClickEvent(player.getOpenInventory(), slot));
    }

    /** {@code <workDir> <plugin jars...>}: runs the server on standard input and output until {@code stop} or end of input. */
    public static void main(String[] args) throws IOException {
        if (args.length > 0 && args[0].equals("--network")) {
            Network.main(args);
            return;
        }
        if (args.length < 1) {
            System.err.println("usage: java -jar bukkit-stand-in-host.jar <workDir> <plugin.jar>...");
            System.exit(2);
        }
        BukkitHost host = new BukkitHost(Path.of(args[0]));
        host.log.echo = true;
        for (int i = 1; i < args.length; i++) {
            host.loadPlugin(Path.of(args[i]));
        }
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equalsIgnoreCase("stop")) {
            host.input(line);
        }
        host.stop();
        System.exit(0);
    }
}
