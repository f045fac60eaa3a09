/*
 * Runs the plug-in on a Bukkit host with SQLite storage. It checks the files written at start, the
 * punish, revoke, list and check commands, enforcement at login and in chat, the admin command and
 * tab completion, Bedrock rules, and the history inventory with its pages. Each test starts its
 * own host, and @AfterEach stops whichever host is current. The restart test calls start() again
 * over the same directory.
 */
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
    /**
     * Replaced by each call to start(); null only if a test never starts one.
     */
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
        // This waits up to 5 s, and on failure the message lists the whole output.
        String line = host.awaitOutput(fragment, 5000);
        assertNotNull(line, () -> "no line with '" + fragment + "' in " + host.output());
        return line;
    }

    /** Runs a line and waits for its reply: commands do their work off the main thread, so the next line waits for it. */
    private String step(String line, String fragment) {
        run(line);
        return out(fragment);
    }

    @Test
    void b1StartWritesFilesAndRegistersCommandsWithAliases() {
        start();
        out("Plugin loaded on SPIGOT");
        Path data = dir.resolve("plugins/PurplePunish");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("messages_en.yml")));
        assertTrue(Files.exists(data.resolve("punishments.db")));
        run("join Steve");
        step("tempban Steve 1h test", "[Steve] [kicked] You are banned from this network.");
        step("pardon Steve", "Steve was unbanned by Console");
        // The unban-ip alias on an address that was never banned replies that it is not banned.
        step("unban-ip 10.9.9.9", "10.9.9.9 is not banned.");
        step("punishcheck Steve", "Steve has no active ban or mute.");
    }

    @Test
    void b2PunishKicksTellsTargetsAndNotifiesStaff() {
        start();
        run("join Steve", "join Bob", "join Mod", "perm Mod purplepunish.notify true", "perm Mod purplepunish.kick true");
        step("ban Steve Cheating", "[Steve] [kicked] You are banned from this network.");
        // The configured reason gives 30d; staff are told before the console.
        assertTrue(out("Steve was banned by Console for Cheating (30d").startsWith("[Mod]"));
        step("mute Bob 2h Spam", "[Bob] You have been muted by Console.");
        // Mod holds purplepunish.kick, so his chat command is run as a kick.
        step("chat Mod /kick Bob AFK", "[Bob] [kicked] You have been kicked.");
        out("Bob was kicked by Mod for AFK");
    }

    @Test
    void b3RevokeFindsPlayersNeverSeenByThisInstance() {
        start();
        // The join and quit leave Steve's name and address stored before the punishments are
        // issued offline.
        run("join Steve 10.0.0.7", "quit Steve");
        step("ban Steve Griefing", "Steve was banned");
        step("warn Steve Spam", "Steve was warned");
        step("banip 10.0.0.7 vpn", "10.0.0.7 was IP banned");
        // The restart keeps the directory, so the second host has only the stored data and has
        // never seen Steve.
        host.stop();

        start();
        step("unban Steve", "Steve was unbanned by Console");
        // The ban took id 1, so the warning is #2.
        step("unwarn Steve 2", "Warning #2 of Steve was removed by Console");
        step("unbanip 10.0.0.7", "10.0.0.7 was unbanned by Console");
        // The output is cleared so that earlier kick lines cannot match, and the zero wait after
        // "wait 2" checks only what has already been printed.
        host.clearOutput();
        run("join Steve 10.0.0.7", "wait 2");
        assertNull(host.awaitOutput("[Steve] [kicked]", 0));
    }

    @Test
    void b4ConsoleHistoryListsAndCheck() {
        start();
        run("join Steve", "join Bob");
        step("ban Steve 7d Griefing", "Steve was banned");
        step("mute Bob Spam", "Bob was muted");
        run("history Steve");
        out("[CONSOLE] History of Steve (page 1/1)");
        out("#1 Ban by Console");
        run("banlist", "mutelist", "baniplist");
        out("#1 Steve by Console: Griefing");
        out("#2 Bob by Console: Spam");
        // No IP ban was made, so the IP ban list is empty.
        out("No active IP bans on this page.");
        run("check Bob");
        out("Bob is muted: Spam");
    }

    @Test
    void b5LoginRefusedMutedChatAndCommandsBlockedPlayersRemembered() {
        start();
        run("join Carl 10.0.0.9", "quit Carl");
        step("ban Carl Griefing", "Carl was banned");
        step("join Carl 10.0.0.9", "[Carl] [kicked] You are banned from this network.");
        step("banip 10.0.0.10 vpn", "10.0.0.10 was IP banned");
        step("join Dave 10.0.0.10", "[Dave] [kicked] Your address is banned from this network.");
        run("join Bob");
        step("mute Bob Spam", "Bob was muted");
        host.clearOutput();
        // Plain chat and /msg are blocked, and only their denials are awaited.
        run("chat Bob hello", "chat Bob /msg Carl hi", "chat Bob /help");
        out("You are muted (Spam)");
        out("You cannot use that command while muted (Spam).");
        assertNull(host.awaitOutput("<Bob> hello", 0));
    }

    @Test
    void b6AdminCommandAndTabCompletion() {
        start();
        run("join Mod", "join Steve", "op Mod");
        run("pp");
        out("[CONSOLE] PurplePunish - commands");
        run("chat Steve /pp reload", "purplepunish reload");
        assertTrue(out("You do not have permission to do that.").startsWith("[Steve]"));
        out("Configuration and messages reloaded.");
        // A trailing space asks for the candidates of a new, empty argument, such as the
        // subcommands of /pp or the addresses and names for /pardonip.
        run("tab Mod /pp ", "tab Mod /ban St", "tab Mod /tempban Steve 7d ", "tab Mod /pardonip ");
        out("[Mod] [tab] help, reload");
        out("[Mod] [tab] Steve");
        out("[Mod] [tab] Cheating, Ban evasion, Griefing");
        out("[Mod] [tab] 127.0.0.1, Mod, Steve");
    }

    @Test
    void b7BedrockNamesIpBansAndTexts() {
        start();
        run("join .Bedro 10.2.2.2 " + BEDROCK_UUID);
        step("banip .Bedro x", ".Bedro plays on Bedrock; IP bans are off for Bedrock players.");
        step("mute Bedro Spam", "was muted");
        String denied = step("chat .Bedro hi", "You are muted (Spam)");
        // The denial sent to the Bedrock player keeps only characters below 0x100.
        assertTrue(denied.chars().allMatch(c -> c < 0x100), "adapted for Bedrock: " + denied);
        step("banip 10.2.2.2 vpn", "10.2.2.2 was IP banned");
        step("join Java 10.2.2.2", "[Java] [kicked] Your address is banned");
        assertNull(host.awaitOutput("[.Bedro] [kicked]", 0));
    }

    @Test
    void b8HistoryGuiPagesAndBedrockChatFallback() {
        start();
        run("join Mod", "op Mod", "join .Bedro 10.2.2.2 " + BEDROCK_UUID, "op .Bedro");
        // The twenty-nine warnings take ids 1 to 29.
        for (int i = 1; i <= 29; i++) {
            step("warn Mod w" + i, "for w" + i + " (#" + i + ")");
        }
        host.clearOutput();
        run("chat Mod /history Mod");
        out("[Mod] [inventory] ᴘᴜɴɪꜱʜ ʜɪꜱᴛᴏʀʏ - Mod (54)");
        out("[Mod] [slot 4] Mod | UUID » ");
        // A page shows 28 entries, so the 29 warnings fill page 1 and leave one entry for page 2.
        out("[Mod] [slot 49] Page 1 / 2 | Showing 28 of 29 entries");
        out("[Mod] [slot 51] Next page » | Page 2/2");
        host.clearOutput();
        // Slot 51 goes to the next page. Page 2 holds only warning #1, the oldest, in slot 10.
        run("click Mod 51");
        out("[Mod] [slot 10] Warning #1 | Operator » Console / Reason » w1 / Duration » permanent");
        out("[Mod] [slot 49] Page 2 / 2 | Showing 1 of 29 entries");
        host.clearOutput();
        // Slot 47 goes back to page 1.
        run("click Mod 47");
        out("[Mod] [slot 49] Page 1 / 2");
        // After the click on slot 53, the next click finds no inventory open.
        run("click Mod 53", "click Mod 51");
        out("[host] Mod has no inventory open");
        host.clearOutput();
        // .Bedro is an operator on the chat fallback, so /history gives chat pages; the same 29
        // entries span three chat pages.
        run("chat .Bedro /history Mod");
        out("[.Bedro] History of Mod (page 1/3)");
        // No inventory may be opened within 500 ms.
        assertNull(host.awaitOutput("[inventory]", 500));
    }
}
