/*
 * Runs end-to-end tests of the punishment plug-in inside a VelocityHost rooted in a fresh
 * temporary directory, driving it with console directives and asserting on the text lines it
 * prints. Each test calls start, optionally with config replacements, then run to send directives
 * and out to wait for a line containing a fragment. stop shuts the host down after every test.
 * Several tests stop and start the host again over the same directory, which checks that config
 * files and the SQLite database written by one run are read back by the next.
 */
package fr.pririria.purplenetwork.purplepunish.velocity;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fr.pririria.purplenetwork.purplepunish.BungeeHarness;
import standin.velocity.VelocityHost;

/** Jobs B1 to B7 on the Velocity stand-in, driven by console directives as on a real proxy (SQLite storage). */
class VelocityJobsTest {

    /**
     * UUID given to join for the Bedrock player in b7; a second UUID that differs only in its last
     * digit is used for another player on the same address.
     */
    private static final String BEDROCK_UUID = "00000000-0000-0000-0009-01f64f65c7c3";

    /**
     * JUnit makes a new directory for each test, so files from one test never reach another;
     * within one test every restart reuses it.
     */
    @TempDir
    Path dir;
    /**
     * Set by start and replaced on each restart; stays null if a test fails before start, which
     * stop checks.
     */
    private VelocityHost host;

    /** Starts the plug-in; pairs of strings replace text in the bundled config.yml first. */
    private void start(String... configEdits) throws Exception {
        // With no edits nothing is written, and the plug-in creates its own config.yml on first
        // start, as b1 checks.
        if (configEdits.length > 0) {
            Files.createDirectories(dir.resolve("plugins/purplepunish"));
            Files.writeString(dir.resolve("plugins/purplepunish/config.yml"), BungeeHarness.config(configEdits));
        }
        // A new host over the same directory; a test that restarts must call host.stop() on the
        // old one first, as b1 and b3 do.
        host = new VelocityHost(dir);
        host.loadPluginFromClasspath();
        host.start();
    }

    /**
     * JUnit runs this after every test, whether it passed or failed, so a host left running by an
     * assertion failure is still stopped.
     */
    @AfterEach
    void stop() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Sends directives in order without waiting for any output, so checks must follow with out or
     * awaitOutput.
     */
    private void run(String... lines) {
        for (String line : lines) {
            host.input(line);
        }
    }

    private String out(String fragment) {
        // Waits up to 5000 ms for a line containing the fragment; a null result fails the test,
        // and the message dumps all output for diagnosis.
        String line = host.awaitOutput(fragment, 5000);
        assertNotNull(line, () -> "no line with '" + fragment + "' in " + host.output());
        return line;
    }

    @Test
    void b1StartWritesFilesAndRegistersCommandsWithAliases() throws Exception {
        start();
        out("Plugin loaded on VELOCITY");
        Path data = dir.resolve("plugins/purplepunish");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("messages_en.yml")));
        assertTrue(Files.exists(data.resolve("punishments.db")));
        // Completion requests as the console; each expected list pairs a base command with its
        // registered alias.
        run("tab console /tempb", "tab console /pard");
        out("[CONSOLE] [tab] tempban, tempbanip");
        out("[CONSOLE] [tab] pardon, pardonip");
        host.stop();

        // The restart rewrites config.yml, replacing "command-mode: base" with "command-mode:
        // prefix", so the commands gain a leading p and plain ban becomes unknown.
        start("command-mode: base", "command-mode: prefix");
        // Drops the first run's lines so out cannot match the earlier completions.
        host.clearOutput();
        run("tab console /ptempb", "ban Steve x");
        out("[CONSOLE] [tab] ptempban, ptempbanip");
        out("[CONSOLE] Unknown command: ban Steve x");
    }

    @Test
    void b2PunishKicksTellsTargetsAndNotifiesStaff() throws Exception {
        start();
        run("join Steve", "join Bob", "join Mod", "perm Mod purplepunish.notify true", "perm Mod purplepunish.kick true");
        run("ban Steve Cheating");
        out("[Steve] [kicked] You are banned from this network.");
        // No duration is given, so the length comes from the configured reason Cheating: 30 days.
        assertTrue(out("[Mod]").contains("Steve was banned by Console for Cheating (30d"), "configured reason gives 30d");
        run("mute Bob 2h Spam");
        out("[Bob] You have been muted by Console.");
        // A chat line starting with a slash runs a command as that player; Mod may kick because of
        // the perm directive.
        run("chat Mod /kick Bob AFK");
        out("[Bob] [kicked] You have been kicked.");
        out("Bob was kicked by Mod for AFK");
    }

    @Test
    void b3RevokeFindsPlayersNeverSeenByThisInstance() throws Exception {
        start();
        // Steve quits before the ban and warning, so after the restart he is known only from
        // storage.
        run("join Steve 10.0.0.7", "quit Steve", "ban Steve Griefing", "warn Steve Spam", "banip 10.0.0.7 vpn");
        host.stop();

        start();
        run("unban Steve");
        out("Steve was unbanned by Console");
        run("unwarn Steve 2");
        out("Warning #2 of Steve was removed by Console");
        run("unbanip 10.0.0.7");
        out("10.0.0.7 was unbanned by Console");
        host.clearOutput();
        run("join Steve 10.0.0.7");
        assertNull(host.awaitOutput("[Steve] [kicked]", 0));
    }

    @Test
    void b4HistoryListsAndCheck() throws Exception {
        start();
        run("join Steve", "join Bob", "ban Steve 7d Griefing", "mute Bob Spam");
        run("history Steve");
        out("[CONSOLE] History of Steve (page 1/1)");
        out("#1 Ban by Console");
        // The list numbers are the punishment ids shared across types: the ban got #1 and the
        // later mute #2.
        run("banlist", "mutelist", "baniplist");
        out("#1 Steve by Console: Griefing");
        out("#2 Bob by Console: Spam");
        out("No active IP bans on this page.");
        run("check Bob");
        out("Bob is muted: Spam");
    }

    @Test
    void b5LoginRefusedMutedChatAndCommandsBlockedPlayersRemembered() throws Exception {
        start();
        // Carl is offline when banned; his rejoin must be refused at login.
        run("join Carl 10.0.0.9", "quit Carl", "ban Carl Griefing", "join Carl 10.0.0.9");
        out("[Carl] [kicked] You are banned from this network.");
        run("banip 10.0.0.10 vpn", "join Dave 10.0.0.10");
        out("[Dave] [kicked] Your address is banned from this network.");
        run("join Bob", "mute Bob Spam");
        host.clearOutput();
        // Plain chat is denied, /msg is denied as a command blocked while muted, and /help reaches
        // the server, as the [server] line shows.
        run("chat Bob hello", "chat Bob /msg Carl hi", "chat Bob /help");
        out("You are muted (Spam)");
        out("You cannot use that command while muted (Spam).");
        out("[server] <Bob> /help");
        assertNull(host.awaitOutput("<Bob> hello", 0));
        assertNull(host.awaitOutput("<Bob> /msg", 0));
    }

    @Test
    void b6AdminCommandAndTabCompletion() throws Exception {
        start();
        run("join Mod", "join Steve", "perm Mod purplepunish.ban true");
        run("pp");
        out("[CONSOLE] PurplePunish - commands");
        run("chat Steve /pp reload", "purplepunish reload");
        assertTrue(out("[Steve]").contains("You do not have permission to do that."));
        out("Configuration and messages reloaded.");
        // A trailing space asks for the next argument; after a name and a duration, the configured
        // reasons are offered.
        run("tab Mod /pp ", "tab Mod /ban St", "tab Mod /ban Steve 7d ", "tab Steve /ban ");
        out("[Mod] [tab] help, reload");
        out("[Mod] [tab] Steve");
        out("[Mod] [tab] Cheating, Ban evasion, Griefing");
        // Steve lacks purplepunish.ban, so the list is empty and the line ends right after "[tab]
        // ".
        assertTrue(out("[Steve] [tab]").endsWith("[tab] "), "no completion without permission");
    }

    @Test
    void b7BedrockNamesIpBansAndTexts() throws Exception {
        start();
        // Joins with a name, an address and a UUID; the dot-prefixed name with this UUID counts as
        // a Bedrock player, so banip on it is refused.
        run("join .Bedro 10.2.2.2 " + BEDROCK_UUID, "banip .Bedro x");
        out(".Bedro plays on Bedrock; IP bans are off for Bedrock players.");
        // The mute names the player without the dot and still reaches .Bedro.
        run("mute Bedro Spam", "chat .Bedro hi");
        String denied = out("You are muted (Spam)");
        // The text sent to the Bedrock player must hold ASCII characters only, every code below
        // 128.
        assertTrue(denied.chars().allMatch(c -> c < 128), "adapted for Bedrock: " + denied);
        // The IP ban on the shared address must kick the Java player but neither Bedrock player.
        run("banip 10.2.2.2 vpn", "join .Other 10.2.2.2 00000000-0000-0000-0009-01f64f65c7c4", "join Java 10.2.2.2");
        out("[Java] [kicked] Your address is banned");
        assertNull(host.awaitOutput("[.Other] [kicked]", 0));
        assertNull(host.awaitOutput("[.Bedro] [kicked]", 0));
    }
}
