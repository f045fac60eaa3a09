/*
 * End-to-end tests that boot the plugin inside PamServer with a temporary data folder. They feed
 * it lines such as join, chat, perm, op, wait and pam commands, and await output lines tagged with
 * the recipient, such as [Mod], [Steve] or [CONSOLE]. Each test sets config values first, then
 * starts with the players it needs. It then checks chat delivery, moderation replies, written
 * files and stored data, while absent asserts that a line did not appear. reviewId yields the
 * review id used by later /pam review commands.
 */
package fr.pririria.purplenetwork.purpleAutoModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Jobs A1 to A9, driven through the stand-in host as players, a moderator (op) and the console would. */
class JobsTest {

    /**
     * JUnit supplies a new temporary folder for each test, so config, YAML and SQLite data do not
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Key prefixes, where ACT expands to "word-filter.actions.".
     */
    private static final String FILTER = "word-filter.";
    private static final String ACT = FILTER + "actions.";

    /** Word filter on "badword" with every action off, for the other settings to switch on. */
    private static Object[] filter(Object... more) {
        // The entries alternate between key and value. The extra pairs are appended after the base
        // ones, so a test can repeat a key with true to switch an action on: filter(ACT +
        // "warn-player", true) yields the ten base entries followed by two more.
        Object[] base = {FILTER + "blocked-words", List.of("badword"), ACT + "censor-message", false,
                ACT + "notify-moderators", false, ACT + "log-to-file", false, ACT + "warn-player", false};
        Object[] all = new Object[base.length + more.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(more, 0, all, base.length, more.length);
        return all;
    }

    @Test
    void a1_startStopFilesAndLanguage() throws Exception {
        File config = dir.resolve(PamServer.DATA + "config.yml").toFile();
        config.getParentFile().mkdirs();
        // An old config with version 0 and language fr tests migration. The version must rise to
        // 1, new keys must appear, the chosen language must survive, and a config.yml.v0.bak
        // backup must be written.
        Files.writeString(config.toPath(), "config-version: 0\nlanguage: fr\n");
        try (PamServer s = new PamServer(dir)) {
            s.start();
            s.await("Storage backend ready: YAML");
            YamlConfiguration updated = YamlConfiguration.loadConfiguration(config);
            assertEquals("fr", updated.getString("language"));
            assertEquals(1, updated.getInt("config-version"));
            assertTrue(updated.contains("anti-spam.cooldown-ms") && updated.contains("storage.type"));
            assertTrue(s.file("config.yml.v0.bak").exists());
            assertTrue(s.file("lang/en.yml").exists() && s.file("lang/fr.yml").exists());
            // A bare "pam" from the console prints help, and "commandes" is expected in the French
            // help text.
            s.in("pam").await("[CONSOLE]", "commandes");
            // The host is stopped inside the test so that the disable log line can be checked
            // before the server is closed.
            s.host.stop();
            assertTrue(s.host.output().stream().anyMatch(l -> l.contains("PurpleAutoModeration disabled.")));
            s.host = null;
        }
    }

    @Test
    void a2_antiSpam() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // With a 500 ms cooldown, a second message sent right after the first is refused as
            // too fast and never reaches Mod.
            s.config("anti-spam.enabled", true, "anti-spam.cooldown-ms", 500).start("join Steve", "join Mod");
            s.in("chat Steve hello there").await("[Mod]", "<Steve> hello there");
            s.in("chat Steve something else").await("[Steve]", "too fast");
            s.absent("[Mod]", "<Steve> something else");
            // The wait lets the cooldown expire, so the next refusal comes from the repeat check:
            // "hello there!" is caught even though it differs from "hello there".
            s.in("wait 12");
            s.in("chat Steve hello there!").await("[Steve]", "do not repeat the same message");
            s.in("chat Steve heyyyyyy").await("[Steve]", "do not repeat characters");
            s.absent("[Mod]", "<Steve> heyyyyyy");
            // The spam bypass permission lets the same repeated-character message reach Mod.
            s.in("perm Steve purpleautomoderation.bypass.spam true");
            s.in("chat Steve heyyyyyy").await("[Mod]", "<Steve> heyyyyyy");
        }
    }

    @Test
    void a3_wordAndRegexFilter() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // [e3]{2} accepts e or 3 twice and (?i) ignores case, so "FREE money" matches. The
            // whole match is shown as four asterisks, the same as "badword".
            s.config(filter(FILTER + "regex", List.of("(?i)fr[e3]{2} money"),
                    ACT + "censor-message", true, ACT + "warn-player", true)).start("join Steve", "join Mod");
            s.in("chat Steve you badword").await("[Mod]", "<Steve> you ****");
            s.await("[Steve]", "broke the chat rules");
            s.in("chat Steve FREE money here").await("[Mod]", "<Steve> **** here");
            // The general bypass permission skips both the censoring and the warning.
            s.in("perm Steve purpleautomoderation.bypass true");
            s.in("chat Steve you badword").await("[Mod]", "<Steve> you badword");
            s.absent("[Steve]", "broke the chat rules");
        }
    }

    @Test
    void a4_openAiHoldPathCacheAndRateLimit() throws Exception {
        try (PamServer s = new PamServer(dir, "idiot=harassment")) {
            // With two requests per minute, "you idiot" and "hello friend" use both slots and the
            // cached repeat uses none. "another idiot" is over the limit, so it is delivered
            // without a check.
            s.config("openai.enabled", true, "openai.rate-limit.max-requests-per-minute", 2)
                    .start("join Steve", "join Mod", "op Mod");
            // The message is held until the verdict: Steve is warned, and Mod never sees the text
            // but is told it was flagged.
            s.in("chat Steve you idiot").await("[Steve]", "broke the chat rules");
            s.absent("[Mod]", "<Steve> you idiot");
            s.await("[Mod]", "flagged", "Steve");
            s.in("chat Steve you idiot").await("[Steve]", "broke the chat rules");
            assertEquals(1, s.http.moderationInputs().size(), "the second identical message is served from the cache");
            s.in("chat Steve hello friend").await("[Mod]", "<Steve> hello friend");
            // The third distinct request is over the limit of 2 a minute: not sent, the message passes.
            s.in("chat Steve another idiot").await("[Mod]", "<Steve> another idiot");
            assertEquals(List.of("you idiot", "hello friend"), s.http.moderationInputs());
        }
    }

    @Test
    void a5_actionsOnFlag() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // Every action with effects outside chat is on. The run-commands template fills
            // {matched} and {player}, so the console runs "pam test badword from Steve", and that
            // command's flagged reply appears under [CONSOLE].
            s.config(filter(ACT + "notify-moderators", true, ACT + "send-webhook", true, ACT + "log-to-file", true,
                    ACT + "run-commands", List.of("pam test {matched} from {player}"))).start("join Steve", "join Mod", "op Mod");
            s.in("chat Steve a badword");
            s.await("[CONSOLE]", "Flagged", "badword");
            s.await("[Mod]", "Steve's message was flagged");
            // Waits for a webhook body containing Steve. The body itself is the assertion message,
            // so a failure shows what arrived.
            String hook = s.http.awaitWebhook("Steve", 5000);
            assertTrue(hook != null && hook.contains("word-filter") && hook.contains("a badword"), hook);
            String log = Files.readString(s.file("logs/moderation.log").toPath());
            assertTrue(log.contains("Steve") && log.contains("[word-filter]") && log.contains("a badword"), log);
        }
    }

    @Test
    void a6_reviews() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // Messages stay hidden until reviewed, and SQLite storage is used. The punish command
            // runs "pam history {player} 1" as the console, so its history output shows that the
            // punish commands ran.
            s.config(filter(ACT + "create-review", true, "review-system.hide-message-until-reviewed", true,
                    "review-system.punish-commands", List.of("pam history {player} 1"), "storage.type", "sqlite")).start("join Steve", "join Mod", "op Mod");
            s.in("chat Steve badword one");
            long first = s.reviewId("Mod");
            s.absent("[Mod]", "<Steve> badword one");
            // Approving releases the held message to Mod.
            s.in("chat Mod /pam review approve " + first).await("[Mod]", "<Steve> badword one");
            s.await("[Mod]", "Review #" + first + " approved");
            s.in("chat Steve badword two");
            long second = s.reviewId("Mod");
            s.in("chat Mod /pam review list").await("[Mod]", "#" + second, "Steve", "badword two");
            s.in("chat Mod /pam review punish " + second).await("[Mod]", "Review #" + second + ": Steve punished");
            s.await("[CONSOLE]", "flagged message(s) of Steve");
            // A resolved review cannot be resolved again, so approving the punished one is
            // refused.
            s.in("chat Mod /pam review approve " + second).await("[Mod]", "already resolved");
            s.in("chat Steve badword three");
            long third = s.reviewId("Mod");
            // A double click, both in one tick: the second resolve is refused although both read the review as pending.
            Player mod = Bukkit.getPlayerExact("Mod");
            Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("PurpleAutoModeration"), () -> {
                Bukkit.dispatchCommand(mod, "pam review approve " + third);
                Bukkit.dispatchCommand(mod, "pam review punish " + third);
            });
            s.await("[Mod]", "already resolved");
            // The punish reply must be absent, which shows that approve won and punish was
            // rejected.
            s.absent("[Mod]", "Review #" + third + ": Steve punished");
        }
    }

    @Test
    void a7_escalation() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // Setting escalation.violations to null first clears the existing levels, so only 2
            // and 4 remain. Each command embeds the level, player and violation count so the
            // console shows which level ran.
            s.config(filter(ACT + "escalate", true, "escalation.enabled", true, "escalation.violations", null,
                    "escalation.violations.2", List.of("pam violations L2-{player}-{violations}"),
                    "escalation.violations.4", List.of("pam violations L4-{player}-{violations}"))).start("join Steve");
            // The first violation is below level 2, so no escalation command runs.
            s.in("chat Steve badword 1").absent("[CONSOLE]", "Steve-1");
            // The commands of the highest level reached run, also between and above the owner's levels.
            int count = 1;
            // Violations 2 to 5 map to L2, L2, L4, L4: count 3 lies between levels and uses 2, and
            // count 5 lies above 4 and uses 4.
            for (String level : List.of("L2", "L2", "L4", "L4")) {
                count++;
                s.in("chat Steve badword " + count).await("[CONSOLE]", level + "-Steve-" + count);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql"})
    void a8_storageKeepsDataAcrossRestart(String type) throws Exception {
        if (type.equals("mysql")) {
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
                 Statement st = c.createStatement()) {
                st.executeUpdate("CREATE DATABASE IF NOT EXISTS pam_test");
                for (String t : List.of("violations", "detections", "reviews", "stats")) {
                    st.executeUpdate("DROP TABLE IF EXISTS pam_test.pam_" + t);
                }
            }
        }
        try (PamServer s = new PamServer(dir)) {
            s.config(filter(ACT + "create-review", true, "escalation.enabled", true, "storage.type", type,
                    "storage.mysql.host", "127.0.0.1", "storage.mysql.database", "pam_test")).start("join Steve", "join Mod", "op Mod");
            s.in("chat Steve badword one");
            long first = s.reviewId("Mod");
            // Punishing the first review adds one violation and one reviews-punished stat, while
            // the second review stays pending across the restart.
            s.in("pam review punish " + first).await("[CONSOLE]", "punished");
            s.in("chat Steve badword two");
            long second = s.reviewId("Mod");
            // Stopping and restarting the same PamServer keeps the data folder, so everything
            // checked below must have been kept by the chosen backend.
            s.host.stop();

            s.start();
            s.in("pam status").await("[CONSOLE]", "Storage: " + type.toUpperCase());
            // Two detections exist, one for each chat message, so history reports 2.
            s.in("pam history Steve").await("[CONSOLE]", "Last 2 flagged message(s) of Steve");
            s.in("pam violations Steve").await("[CONSOLE]", "Steve has 1 violation(s)");
            s.in("pam review list").await("[CONSOLE]", "#" + second, "badword two");
            s.in("pam stats").await("[CONSOLE]", "reviews-punished: 1");
        }
    }

    @Test
    void a8_failingBackendFallsBackToYaml() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // Port 1 is expected to refuse the connection, so startup must log the fallback and
            // status must then report YAML.
            s.config("storage.type", "mysql", "storage.mysql.host", "127.0.0.1", "storage.mysql.port", 1).start();
            s.await("falling back to YAML");
            s.in("pam status").await("[CONSOLE]", "Storage: YAML");
        }
    }

    @Test
    void a9_pamCommands() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // filter() with no extra pairs leaves only the blocked word, with every action off.
            s.config(filter()).start("join Steve");
            s.in("pam").await("[CONSOLE]", "/pam history <player>");
            // Steve is not op and lacks the review permission, so even "/pam stats" is refused.
            s.in("chat Steve /pam stats").await("[Steve]", "do not have permission");
            s.in("pam test you badword").await("[CONSOLE]", "Flagged: word-filter", "matched badword");
            s.in("pam test hello").await("[CONSOLE]", "Not flagged.");
            s.in("pam history Steve").await("[CONSOLE]", "Steve has no flagged messages");
            s.in("chat Steve badword");
            s.in("pam history Steve 5").await("[CONSOLE]", "#1", "badword");
            // Two hits are expected: one from "pam test you badword" and one from Steve's chat
            // message.
            s.in("pam stats").await("[CONSOLE]", "wordfilter-hits: 2");
            // No violation is expected even though a detection was stored for Steve.
            s.in("pam violations Steve").await("[CONSOLE]", "Steve has no violations");
            s.in("pam reset Steve").await("[CONSOLE]", "Violations of Steve cleared");
            s.in("pam status").await("[CONSOLE]", "OpenAI configured: false");
            s.in("pam cache clear").await("[CONSOLE]", "OpenAI cache cleared (0 entries)");
            s.in("pam history").await("[CONSOLE]", "Usage: /pam history <player> [count]");
            YamlConfiguration c = YamlConfiguration.loadConfiguration(s.file("config.yml"));
            // Switching the language to fr and reloading checks that replies come from the French
            // messages afterwards.
            c.set("language", "fr");
            c.save(s.file("config.yml"));
            s.in("pam reload").await("[CONSOLE]", "Configuration rechargée.");
            PluginCommand pam = ((PurpleAutoModeration) Bukkit.getPluginManager().getPlugin("PurpleAutoModeration")).getCommand("pam");
            Player steve = Bukkit.getPlayerExact("Steve");
            // A non-op gets no completions. After "op Steve" he holds the permission and sees the
            // matching subcommands in list order.
            assertEquals(List.of(), pam.tabComplete(steve, "pam", new String[] {"re"}));
            s.in("op Steve");
            assertEquals(List.of("review", "reload", "reset"), pam.tabComplete(steve, "pam", new String[] {"re"}));
            assertEquals(List.of("Steve"), pam.tabComplete(steve, "pam", new String[] {"history", "st"}));
        }
    }
}
