/*
 * Runs PurpleTravel end to end, one test per feature, each on a TravelServer built in a fresh temp
 * directory from a YAML config string. Tests type directives such as join, chat, move, damage,
 * die, perm and wait. The run, expect and click helpers look for an output line holding a given
 * fragment, so each step checks what the previous directive printed. NO_WARMUP makes teleports
 * land at once except where a test sets its own warmup. Addon and the last test check that another
 * plug-in, loaded apart from this code, can use the public API and cancel or change PurpleTravel's
 * events.
 */
package fr.pririria.purplenetwork.purpletravel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.pririria.purplenetwork.purpletravel.api.PurpleTravelAPI;
import fr.pririria.purplenetwork.purpletravel.api.event.HomeCreateEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.PlayerTeleportCompleteEvent;
import fr.pririria.purplenetwork.purpletravel.api.event.TeleportWarmupEvent;
import fr.pririria.purplenetwork.purpletravel.model.Home;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.BukkitHost;

/**
 * One test per job of PurpleTravel, each on a fresh server with SQLite, players and staff typing
 * commands and clicking chat buttons.
 */
class JobsTest {

    /** No warmup, so teleports happen at once unless a test asks otherwise. */
    private static final String NO_WARMUP = "teleport:\n  warmup_time: 0\n";

    /**
     * A new directory per test, so no config, SQLite file or spawn.yml carries over from another
     * test.
     */
    @TempDir
    Path dir;

    @Test
    void c1StartWritesFilesCachesPlayersAndStops() throws Exception {
        Path data = dir.resolve("plugins/PurpleTravel");
        TravelServer server = new TravelServer(dir, "language: en\n");
        // Only language was given, so warmup_time appearing in the file shows the defaults were
        // merged in.
        assertTrue(Files.readString(data.resolve("config.yml")).contains("warmup_time"), "config merged");
        assertTrue(Files.exists(data.resolve("messages_en.yml")));
        assertTrue(Files.exists(data.resolve("database.db")));
        // Read straight from the host output, without run, since these lines are written during
        // start.
        assertTrue(server.host.output().stream().anyMatch(l -> l.contains("Registered 27 commands.")));
        server.join("Alice");
        server.run("chat Alice /tpignore", "You now ignore teleport requests.");
        server.host.input("quit Alice");
        server.join("Alice");
        // The user read back at join keeps the flag, so the toggle turns it off.
        server.run("chat Alice /tpignore", "You now accept teleport requests.");
        // Stopped by hand rather than by try-with-resources so the disable line can be checked
        // afterwards.
        server.host.stop();
        assertTrue(server.host.output().stream().anyMatch(l -> l.contains("PurpleTravel disabled.")));
    }

    @Test
    void c2Homes() throws Exception {
        // max_homes 2 sets the base limit that a permission raises below.
        try (TravelServer s = new TravelServer(dir, NO_WARMUP + "homes:\n  max_homes: 2\n")) {
            s.join("Alice");
            s.run("chat Alice /sethome base", "Home base set.");
            // Names compare without case, so Base clashes with base.
            s.run("chat Alice /sethome Base", "You already have a home named Base.");
            // A dot is refused because it separates owner and home in names like Alice.shop.
            s.run("chat Alice /sethome a.b", "Names use letters");
            // Moved so farm records x 40, which tells its teleport apart from the one to base.
            s.host.input("move Alice 40 0 40");
            s.run("chat Alice /sethome farm", "Home farm set.");
            s.run("chat Alice /sethome mine", "limit of 2 homes");
            // A max_homes permission of 3 lifts the configured limit of 2.
            s.host.input("perm Alice purpletravel.max_homes.3 true");
            s.run("chat Alice /sethome mine", "Home mine set.");

            // run returns the matching line; click presses the button in it that runs /home farm
            // and waits for the teleport.
            String entry = s.run("chat Alice /homelist", "2. farm");
            s.click("Alice", entry, "/home farm", "[Alice] [teleported] world 40");
            s.run("chat Alice /home base", "[Alice] [teleported] world");

            s.run("chat Alice /edithome base", "Edit home base");
            s.run("chat Alice /edithome base rename home", "Home base renamed to home.");
            s.run("chat Alice /edithome home description my place", "Description of home set.");
            s.run("chat Alice /edithome home", "Description: my place");
            // privacy with no value flips the private home to public.
            s.run("chat Alice /edithome home privacy", "Home home is public.");

            // Above the limit again: the newest home goes inactive.
            s.host.input("perm Alice purpletravel.max_homes.3 unset");
            s.run("chat Alice /home mine", "Home mine is inactive");
            // Deleting one brings the count back to 2, so mine becomes usable again without any
            // command.
            s.run("chat Alice /delhome home", "Home home deleted.");
            s.expect("Home mine is active again.");

            // all asks for a confirm first, and the count shown is the two homes left.
            String confirm = s.run("chat Alice /delhome all", "Delete all your 2 homes?");
            s.click("Alice", confirm, "/delhome all confirm", "2 home(s) deleted.");
            s.run("chat Alice /home", "You have no home.");

            // Listed right after a create, before the background reload: the new home is there.
            Player alice = Bukkit.getPlayerExact("Alice");
            PurpleTravelAPI api = PurpleTravelAPI.getInstance();
            CompletableFuture<List<Home>> listed = new CompletableFuture<>();
            // Scheduled as a task of the plug-in so the API calls start on the server thread; the
            // test thread only waits on the future, for at most 10 s.
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("PurpleTravel"), () -> api
                    .createHome(alice.getUniqueId(), "Alice", "late", alice.getLocation())
                    .thenCompose(home -> api.getHomes(alice.getUniqueId())).thenAccept(listed::complete));
            // Every earlier home was deleted, so the list must hold exactly late.
            assertEquals(List.of("late"), listed.get(10, TimeUnit.SECONDS).stream().map(Home::getName).toList());
        }
    }

    @Test
    void c3PublicHomes() throws Exception {
        try (TravelServer s = new TravelServer(dir, NO_WARMUP)) {
            s.join("Alice", "Bob");
            s.host.input("move Alice 25 0 -30");
            s.run("chat Alice /sethome shop", "Home shop set.");
            // A private home is hidden from other players' /phome.
            s.run("chat Bob /phome Alice.shop", "Public home Alice.shop not found.");
            s.run("chat Alice /edithome shop privacy public", "Home shop is public.");
            // A public home is listed as owner.home.
            String entry = s.run("chat Bob /phomelist", "1. Alice.shop");
            s.click("Bob", entry, "/phome Alice.shop", "[Bob] [teleported] world 25");
            // Without the owner prefix, /phome still finds the only public home named shop.
            s.run("chat Bob /phome shop", "Teleporting to shop of Alice");
        }
    }

    @Test
    void c4Warps() throws Exception {
        // restrict_by_permission makes each warp need its own purpletravel.warp.<name> node.
        try (TravelServer s = new TravelServer(dir, NO_WARMUP + "warps:\n  restrict_by_permission: true\n")) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            s.run("chat Alice /setwarp shop", "You do not have permission");
            s.host.input("move Admin 12 0 12");
            s.run("chat Admin /setwarp shop", "Warp shop set.");
            s.run("chat Admin /setwarp shop", "Warp shop already exists.");
            s.run("chat Alice /warp shop", "You may not use warp shop.");
            // The list hides warps the player may not use, even though one exists.
            s.run("chat Alice /warplist", "There is no warp.");
            s.host.input("perm Alice purpletravel.warp.shop true");
            String entry = s.run("chat Alice /warplist", "1. shop");
            s.click("Alice", entry, "/warp shop", "[Alice] [teleported] world 12");

            s.run("chat Admin /editwarp shop rename market", "Warp shop renamed to market.");
            s.run("chat Admin /editwarp market description the market", "Description of market set.");
            s.run("chat Admin /editwarp market", "Description: the market");
            // The node granted for shop does not carry over to the renamed warp.
            s.run("chat Alice /warp market", "You may not use warp market.");
            s.run("chat Admin /delwarp market", "Warp market deleted.");
            // Once deleted, the warp is gone even for an operator.
            s.run("chat Admin /warp market", "Warp market not found.");
        }
    }

    @Test
    void c5Spawn() throws Exception {
        try (TravelServer s = new TravelServer(dir, NO_WARMUP)) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            s.run("chat Alice /spawn", "The spawn is not set.");
            s.host.input("move Admin 7 0 -9");
            s.run("chat Admin /setspawn", "Spawn set.");
            assertTrue(Files.exists(s.dataFolder.resolve("spawn.yml")));
            s.run("chat Alice /spawn", "[Alice] [teleported] world 7");
        }
        // The spawn is read back from spawn.yml on the next start.
        try (TravelServer s = new TravelServer(dir, null)) {
            s.join("Alice");
            s.run("chat Alice /spawn", "Teleporting to spawn...");
        }
    }

    @Test
    void c6StaffTeleports() throws Exception {
        try (TravelServer s = new TravelServer(dir, NO_WARMUP)) {
            s.join("Admin", "Alice", "Bob");
            s.host.input("op Admin");
            // A player without the tp permission is refused.
            s.run("chat Alice /tp Bob", "You do not have permission");
            s.host.input("move Alice 30 0 30");
            s.run("chat Admin /tp Alice", "[Admin] [teleported] world 30");
            // With two names, the first player moves to the second.
            s.run("chat Admin /tp Bob Alice", "[Bob] [teleported] world 30");
            // Relative to Admin, who stands at 30 0 30 after the first tp: the target is 30 10 35,
            // so the line shows x 30.
            s.run("chat Admin /tp ~ ~10 ~5", "[Admin] [teleported] world 30");
            s.run("chat Admin /tp Alice 100 80 100", "[Alice] [teleported] world 100");
            s.run("chat Admin /tphere Bob", "Teleported Bob to you.");
            s.host.input("move Admin -20 0 -20");
            // Both other online players move to Admin at -20.
            s.run("chat Admin /tpall", "Teleported 2 player(s) to you.");
            s.expect("[Alice] [teleported] world -20");
            s.host.input("move Alice 55 0 55");
            // Quitting right after the move leaves 55 0 55 as the offline position that tpoffline
            // uses after the wait.
            s.host.input("quit Alice");
            s.host.input("wait 10");
            s.run("chat Admin /tpoffline Alice", "[Admin] [teleported] world 55");
        }
    }

    @Test
    void c7Requests() throws Exception {
        // request_expiry is indented under the teleport section that NO_WARMUP opens.
        try (TravelServer s = new TravelServer(dir, NO_WARMUP + "  request_expiry: 5\n")) {
            s.join("Alice", "Bob");
            s.host.input("move Bob 60 0 60");
            s.run("chat Alice /tpa Alice", "You cannot send a request to yourself.");
            s.run("chat Alice /tpa Carol", "Player Carol not found.");
            // Cleared so expect only sees lines from this request, which prints a line to each of
            // the two players.
            s.host.clearOutput();
            s.host.input("chat Alice /tpa Bob");
            s.expect("Request sent to Bob.");
            String request = s.expect("[Bob] [PurpleTravel] Alice wants to teleport to you.");
            // The request line carries a /tpaccept Alice button; with tpa the sender, Alice, moves
            // to Bob at 60.
            s.click("Bob", request, "/tpaccept Alice", "[Alice] [teleported] world 60");
            s.expect("Bob accepted your request.");

            s.host.clearOutput();
            s.host.input("chat Bob /tpahere Alice");
            // With tpahere the sender stays put; Alice declines through the button instead.
            request = s.expect("Bob wants you to teleport to them.");
            s.click("Alice", request, "/tpdecline Bob", "You declined the request of Bob.");
            s.expect("Alice declined your request.");
            // A declined request is removed, so nothing is left to accept.
            s.run("chat Alice /tpaccept", "You have no pending request.");

            s.run("chat Bob /tpignore", "You now ignore teleport requests.");
            // While Bob ignores requests, sending to him is refused.
            s.run("chat Alice /tpa Bob", "Bob is not accepting requests.");
            s.run("chat Bob /tpignore", "You now accept teleport requests.");

            s.run("chat Alice /tpa Bob", "Request sent to Bob.");
            // The long wait lets the request pass its configured expiry of 5.
            s.host.input("wait 130");
            s.run("chat Bob /tpaccept Alice", "No pending request from Alice.");
        }
    }

    @Test
    void c8WarmupCancelAndCooldowns() throws Exception {
        // Without LuckPerms, warmup and cooldown permissions are read from the player's own nodes.
        String config = "teleport:\n  warmup_time: 2\ncooldowns:\n  cooldown_times:\n    back_command: 30\n"
                + "hooks:\n  luckperms: false\n";
        try (TravelServer s = new TravelServer(dir, config)) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            s.run("chat Admin /setwarp hub", "Warp hub set.");
            s.host.input("move Alice 5 0 5");

            s.run("chat Alice /warp hub", "Teleporting in 2 s, do not move.");
            // The action bar counts down once per step from the warmup of 2 to 1, then the
            // teleport lands.
            s.expect("[Alice] [actionbar] Teleporting in 2 s");
            s.expect("[Alice] [actionbar] Teleporting in 1 s");
            s.expect("[Alice] [teleported] world");

            s.run("chat Alice /warp hub", "Teleporting in 2 s");
            // Moving during the warmup cancels it.
            s.run("move Alice 9 0 9", "Teleport cancelled: you moved.");
            s.run("chat Alice /warp hub", "Teleporting in 2 s");
            // Taking damage cancels a warmup too.
            s.run("damage Alice 1", "Teleport cancelled: you took damage.");
            // The output size before the wait marks where new lines start; none after it may be a
            // teleport, so neither cancelled warmup fires late.
            int before = s.host.output().size();
            s.host.input("wait 50");
            List<String> after = s.host.output();
            assertFalse(after.subList(before, after.size()).stream().anyMatch(l -> l.startsWith("[Alice] [teleported]")));

            // A warmup permission overrides the configured time.
            s.host.input("perm Alice purpletravel.teleport_warmup.0 true");
            // With both 0 and 1 granted no countdown is printed, so the lower value applies.
            s.host.input("perm Alice purpletravel.teleport_warmup.1 true");
            before = s.host.output().size();
            s.run("chat Alice /warp hub", "[Alice] [teleported] world");
            after = s.host.output();
            assertFalse(after.subList(before, after.size()).stream().anyMatch(l -> l.contains("Teleporting in")));
            // Back leads to 9 0 9, where Alice stood before the instant warp.
            s.run("chat Alice /back", "[Alice] [teleported] world 9");
            // back_command has a cooldown of 30, so a second /back right away is refused.
            s.run("chat Alice /back", "before doing that again.");
            s.host.input("perm Alice purpletravel.bypass_cooldowns true");
            s.run("chat Alice /back", "[Alice] [teleported] world");
        }
    }

    @Test
    void c9Back() throws Exception {
        // Cooldowns are off so the later /back commands do not block one another.
        try (TravelServer s = new TravelServer(dir, NO_WARMUP + "cooldowns:\n  enabled: false\n")) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            s.run("chat Alice /back", "There is no place to go back to.");
            s.run("chat Admin /setwarp hub", "Warp hub set.");
            s.host.input("move Alice 33 0 33");
            s.run("chat Alice /warp hub", "[Alice] [teleported] world");
            // Back returns to 33, where Alice stood before the warp.
            s.run("chat Alice /back", "[Alice] [teleported] world 33");

            s.host.input("move Alice 44 0 44");
            // Dying at 44 0 44 makes that place the back target.
            s.host.input("die Alice");
            // Denying the death node blocks going back to a death place; unsetting it restores the
            // default, which allows it.
            s.host.input("perm Alice purpletravel.command.back.death false");
            s.run("chat Alice /back", "You may not go back to where you died.");
            s.host.input("perm Alice purpletravel.command.back.death unset");
            s.run("chat Alice /back", "Going back to where you died...");
            s.expect("[Alice] [teleported] world 44");
        }
    }

    @Test
    void c10RandomTeleport() throws Exception {
        // Targets must lie 100 to 200 blocks from the origin, and world_nether is closed to rtp.
        String config = NO_WARMUP + "rtp:\n  region:\n    min: 100\n    max: 200\n  restricted_worlds: [world_nether]\n";
        try (TravelServer s = new TravelServer(dir, config)) {
            s.join("Admin", "Alice", "Bob");
            s.host.input("op Admin");
            String line = s.run("chat Alice /rtp", "[Alice] [teleported] world ");
            // Takes the three numbers after "world " on the teleport line as x, y and z.
            String[] xyz = line.substring(line.indexOf("world ") + 6).trim().split(" ");
            double distance = Math.hypot(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[2]));
            // Horizontal distance from x and z: for example x 120 and z 90 give 150. The check
            // allows one block beyond each bound.
            assertTrue(distance >= 99 && distance <= 201, line);
            // A second /rtp right away meets the rtp cooldown.
            s.run("chat Alice /rtp", "Please wait");
            // Sending another player needs a permission Alice lacks; Admin, an operator, has it.
            s.run("chat Alice /rtp Bob", "You do not have permission");
            s.run("chat Admin /rtp Bob", "[Bob] [teleported] world ");
            s.host.input("move Bob 0 80 0 world_nether");
            // Bob now stands in world_nether, so rtp is refused there.
            s.run("chat Admin /rtp Bob", "Random teleport is not allowed in this world.");
        }
    }

    @Test
    void c14AdminCommand() throws Exception {
        try (TravelServer s = new TravelServer(dir, NO_WARMUP)) {
            s.join("Admin", "Alice");
            s.host.input("op Admin");
            // Bare /purpletravel prints a usage list that includes about.
            s.run("chat Alice /purpletravel", "/purpletravel about");
            s.run("chat Alice /purpletravel status", "You do not have permission");
            // about needs no permission, unlike status.
            s.run("chat Alice /purpletravel about", "PurpleTravel version 1.0.0");
            s.run("chat Alice /sethome base", "Home base set.");
            s.run("chat Alice /sethome farm", "Home farm set.");
            // Typed at the console; the users are the two joined players.
            s.run("purpletravel status", "Users: 2 Homes: 2 Warps: 0");
            String dump = s.run("chat Admin /purpletravel dump", "Dump written to dumps/dump-");
            // Cuts the path from dumps/ up to the line's last dot and reads that file from the
            // data folder.
            String file = dump.substring(dump.indexOf("dumps/"), dump.lastIndexOf('.'));
            // The dump holds the config with the database password replaced.
            assertTrue(Files.readString(s.dataFolder.resolve(file)).contains("password: '<redacted>'"));
            // Starting from no bought slots, adding 2 gives 2.
            s.run("purpletravel homeslots Alice add 2", "Added 2 slot(s) to Alice: 2 now.");
            s.run("purpletravel homeslots Alice", "Alice has 2 bought home slot(s).");
            // An admin can delete another player's home by name.
            s.run("purpletravel delete Alice farm", "Home farm of Alice deleted.");
            s.host.input("wait 5");
            // Only base is left after farm was deleted, so 1 home is counted.
            String confirm = s.run("chat Admin /purpletravel delete Alice", "Delete all data of Alice (1 homes)?");
            s.click("Admin", confirm, "/purpletravel delete Alice confirm", "All data of Alice deleted.");
            // Admin is the one user left, and no home remains.
            s.run("purpletravel status", "Users: 1 Homes: 0");
            s.run("chat Admin /purpletravel reload", "Configuration reloaded.");
        }
    }

    /** Another plug-in, in its own folder with {@code depend: [PurpleTravel]}, using the API and the events. */
    public static final class Addon extends JavaPlugin implements Listener {
        @Override
        public void onEnable() {
            // Registers itself so its three handlers receive PurpleTravel's events.
            getServer().getPluginManager().registerEvents(this, this);
        }

        @EventHandler
        public void onCreate(HomeCreateEvent event) {
            // Cancelling here must keep the home named secret from being created.
            if (event.getName().equals("secret")) event.setCancelled(true);
        }

        @EventHandler
        public void onWarmup(TeleportWarmupEvent event) {
            // Overrides any configured warmup for every teleport.
            event.setWarmupSeconds(0);
        }

        @EventHandler
        public void onComplete(PlayerTeleportCompleteEvent event) {
            PurpleTravelAPI api = PurpleTravelAPI.getInstance();
            // Logs the teleport type and the player's home identifiers, then creates a warp named
            // addon at the player's place; the last test waits for both log lines.
            api.getHomes(event.getPlayer().getUniqueId()).thenAccept(homes -> getLogger().info("completed "
                    + event.getType() + " homes " + homes.stream().map(Home::getIdentifier).toList()));
            api.createWarp("addon", event.getPlayer().getLocation()).thenAccept(w -> getLogger().info("warp " + w.getName()));
        }
    }

    @Test
    void c17AnotherPluginUsesTheApiAndEvents() throws Exception {
        // As two jars on a server: each plug-in from its own folder, the stand-in from a loader that sees neither.
        Path plugin = Path.of(PurpleTravelAPI.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path tests = Path.of(Addon.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path addon = dir.resolve("addon");
        // Only Addon's class file is copied, so the addon folder holds nothing else from the
        // tests.
        String classFile = Addon.class.getName().replace('.', '/') + ".class";
        Files.createDirectories(addon.resolve(classFile).getParent());
        Files.copy(tests.resolve(classFile), addon.resolve(classFile));
        // depend makes the server load PurpleTravel before the addon.
        Files.writeString(addon.resolve("plugin.yml"), "name: Addon\nversion: 1\nmain: " + Addon.class.getName()
                + "\ndepend: [PurpleTravel]\n");
        Files.createDirectories(dir.resolve("plugins/PurpleTravel"));
        // A 30 s warmup that the addon's handler must bring down to 0.
        Files.writeString(dir.resolve("plugins/PurpleTravel/config.yml"), "teleport:\n  warmup_time: 30\n");
        List<URL> urls = new ArrayList<>();
        // Builds a class path without the two folders so the new loader cannot load PurpleTravel
        // or the tests itself. Its parent is the platform loader, not the application loader that
        // already sees them.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path path = Path.of(entry).toAbsolutePath();
            if (!path.equals(plugin) && !path.equals(tests)) urls.add(path.toUri().toURL());
        }
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader standIn = new URLClassLoader(urls.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            // Set for the host's run and put back in the finally block.
            Thread.currentThread().setContextClassLoader(standIn);
            // BukkitHost from this loader is a different class from the imported one, so it is
            // driven by reflection.
            Class<?> type = standIn.loadClass(BukkitHost.class.getName());
            Object host = type.getConstructor(Path.class).newInstance(dir);
            Method input = type.getMethod("input", String.class);
            Method await = type.getMethod("awaitOutput", String.class, long.class);
            // Waits up to 10 s for a line holding the fragment and fails the test if none comes.
            Function<String, String> expect = fragment -> {
                try {
                    String line = (String) await.invoke(host, fragment, 10_000L);
                    assertNotNull(line, "no line with '" + fragment + "' in " + type.getMethod("output").invoke(host));
                    return line;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            };
            // PurpleTravel first, then the addon, each from its own folder.
            type.getMethod("loadPlugin", Path.class).invoke(host, plugin);
            type.getMethod("loadPlugin", Path.class).invoke(host, addon);
            type.getMethod("start").invoke(host);
            try {
                expect.apply("Done");
                // The addon cancels the secret home, so only base gets a confirmation.
                for (String line : List.of("join Alice", "wait 10", "chat Alice /sethome secret", "chat Alice /sethome base")) {
                    input.invoke(host, line);
                }
                expect.apply("Home base set.");
                // The addon's warmup of 0 replaces the configured 30 s; it cancelled "secret" and set a warp.
                input.invoke(host, "chat Alice /home base");
                // HOME is the completed teleport type, and the list holds base alone, which shows
                // secret was never stored.
                expect.apply("completed HOME homes [Alice.base]");
                expect.apply("warp addon");
                input.invoke(host, "chat Alice /warplist");
                // The warp made in the addon's handler is listed like any other.
                expect.apply("1. addon");
            } finally {
                // The host is stopped before the context loader is put back.
                type.getMethod("stop").invoke(host);
                Thread.currentThread().setContextClassLoader(context);
            }
        }
    }
}
