package fr.pririria.purplenetwork.purplepunish.spigot;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.bukkit.BukkitHost;

/** Jobs B1 to B8 on the Bukkit stand-in, driven by console directives as on a real server (SQLite storage). */
class SpigotJobsTest {

    private static final String BEDROCK_UUID = "00000000-0000-0000-0009-01f64f65c7c3";

    @TempDir
    Path dir;
    private BukkitHost host;

    private void start() {
        host = new BukkitHost(dir);
        host.loadPluginFromClasspath();
        host.start();
    }

    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private void run(String... lines) {
        for (String line : lines) {
            host.input(line);
        }
    }

    private String out(String fragment) {
        String line = host.awaitOutput(fragment, 5000);
        assertNotNull(line, () -> "no line with '" + fragment + "' in " + host.output());
        return line;
    }

    @Test
    void b1StartWritesFilesAndRegistersCommandsWithAliases() {
        start();
        out("Plugin loaded on SPIGOT");
        Path data = dir.resolve("plugins/PurplePunish");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("messages_en.yml")));
        assertTrue(Files.exists(data.resolve("punishments.db")));
        run("join Steve", "tempban Steve 1h test");
        out("[Steve] [kicked] You are banned from this network.");
        run("pardon Steve", "unban-ip 10.9.9.9", "punishcheck Steve");
        out("Steve was unbanned by Console");
        out("10.9.9.9 is not banned.");
        out("Steve has no active ban or mute.");
    }

    @Test
    void b2PunishKicksTellsTargetsAndNotifiesStaff() {
        start();
        run("join Steve", "join Bob", "join Mod", "perm Mod purplepunish.notify true", "perm Mod purplepunish.kick true");
        run("ban Steve Cheating");
        out("[Steve] [kicked] You are banned from this network.");
        assertTrue(out("[Mod]").contains("Steve was banned by Console for Cheating (30d"), "configured reason gives 30d");
        run("mute Bob 2h Spam");
        out("[Bob] You have been muted by Console.");
        run("chat Mod /kick Bob AFK");
        out("[Bob] [kicked] You have been kicked.");
        out("Bob was kicked by Mod for AFK");
    }

    @Test
    void b3RevokeFindsPlayersNeverSeenByThisInstance() {
        start();
        run("join Steve 10.0.0.7", "quit Steve", "ban Steve Griefing", "warn Steve Spam", "banip 10.0.0.7 vpn");
        out("10.0.0.7 was IP banned by Console");
        host.stop();

        start();
        run("unban Steve");
        out("Steve was unbanned by Console");
        run("unwarn Steve 2");
        out("Warning #2 of Steve was removed by Console");
        run("unbanip 10.0.0.7");
        out("10.0.0.7 was unbanned by Console");
        host.clearOutput();
        run("join Steve 10.0.0.7", "wait 2");
        assertNull(host.awaitOutput("[Steve] [kicked]", 0));
    }

    @Test
    void b4ConsoleHistoryListsAndCheck() {
        start();
        run("join Steve", "join Bob", "ban Steve 7d Griefing", "mute Bob Spam");
        run("history Steve");
        out("[CONSOLE] History of Steve (page 1/1)");
        out("#1 Ban by Console");
        run("banlist", "mutelist", "baniplist");
        out("#1 Steve by Console: Griefing");
        out("#2 Bob by Console: Spam");
        out("No active IP bans on this page.");
        run("check Bob");
        out("Bob is muted: Spam");
    }

    @Test
    void b5LoginRefusedMutedChatAndCommandsBlockedPlayersRemembered() {
        start();
        run("join Carl 10.0.0.9", "quit Carl", "ban Carl Griefing", "join Carl 10.0.0.9");
        out("[Carl] [kicked] You are banned from this network.");
        run("banip 10.0.0.10 vpn", "join Dave 10.0.0.10");
        out("[Dave] [kicked] Your address is banned from this network.");
        run("join Bob", "mute Bob Spam");
        out("Bob was muted");
        host.clearOutput();
        run("chat Bob hello", "chat Bob /msg Carl hi", "chat Bob /help");
        out("You are muted (Spam)");
        out("You cannot use that command while muted (Spam).");
        assertNull(host.awaitOutput("<Bob> hello", 0));
    }

    @Test
    void b6AdminCommandReloadPermission() {
        start();
        run("join Mod", "join Steve");
        run("pp");
        out("[CONSOLE] PurplePunish - commands");
        run("chat Steve /pp reload", "purplepunish reload");
        assertTrue(out("[Steve]").contains("You do not have permission to do that."));
        out("Configuration and messages reloaded.");
    }

    @Test
    void b7BedrockNamesIpBansAndTexts() {
        start();
        run("join .Bedro 10.2.2.2 " + BEDROCK_UUID, "banip .Bedro x");
        out(".Bedro plays on Bedrock; IP bans are off for Bedrock players.");
        run("mute Bedro Spam", "chat .Bedro hi");
        String denied = out("You are muted (Spam)");
        assertTrue(denied.chars().allMatch(c -> c < 0x100), "adapted for Bedrock: " + denied);
        run("banip 10.2.2.2 vpn", "join Java 10.2.2.2");
        out("[Java] [kicked] Your address is banned");
        assertNull(host.awaitOutput("[.Bedro] [kicked]", 0));
    }

    @Test
    void b8HistoryGuiPagesAndBedrockChatFallback() {
        start();
        run("join Mod", "op Mod", "join .Bedro 10.2.2.2 " + BEDROCK_UUID, "op .Bedro");
        for (int i = 1; i <= 29; i++) {
            run("warn Mod w" + i);
        }
        out("Mod was warned by Console for w29");
        run("wait 10");
        host.clearOutput();
        run("chat Mod /history Mod");
        out("[Mod] [inventory] ᴘᴜɴɪꜱʜ ʜɪꜱᴛᴏʀʏ - Mod (54)");
        out("[Mod] [slot 4] Mod | UUID » ");
        out("[Mod] [slot 49] Page 1 / 2 | Showing 28 of 29 entries");
        out("[Mod] [slot 51] Next page » | Page 2/2");
        host.clearOutput();
        run("click Mod 51");
        out("[Mod] [slot 10] Warning #1 | Operator » Console / Reason » ");
        out("[Mod] [slot 49] Page 2 / 2 | Showing 1 of 29 entries");
        host.clearOutput();
        run("click Mod 47");
        out("[Mod] [slot 49] Page 1 / 2");
        run("click Mod 53", "click Mod 51");
        out("[host] Mod has no inventory open");
        host.clearOutput();
        run("chat .Bedro /history Mod");
        out("[.Bedro] History of Mod (page 1/3)");
        assertNull(host.awaitOutput("[inventory]", 500));
    }
}
