/*
 * Drives the plug-in on a BungeeCord host through console lines and checks the files written at
 * start, the punish and revoke commands, the read-only lists, enforcement at login and in chat,
 * tab completion, Bedrock rules and Discord webhooks. Each test starts a fresh harness in a
 * temporary directory. Lines such as "join", "chat", "perm" and "wait" are host directives, and
 * replies are matched by fragment in the host output, where each line begins with its recipient in
 * brackets.
 */
package fr.pririria.purplenetwork.purplepunish;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.http.HttpStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs B1-B7 and B10 on the BungeeCord stand-in, as staff and players run them. */
class BungeeJobsTest {

    /**
     * Given as the third argument of a join line, this id makes the joined player a Bedrock
     * player, as the b7 assertions show.
     */
    private static final String BEDROCK_UUID = "00000000-0000-0000-0009-01f64f65c7c3";

    @TempDir
    Path dir;

    @Test
    void b1StartWritesFilesAndRegistersAliasesAndPrefixMode() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir.resolve("base"))) {
            h.await("Database: SQLite");
            for (String file : List.of("config.yml", "messages_en.yml", "punishments.db")) {
                assertTrue(Files.exists(h.data.resolve(file)), file);
            }
            h.in("join Steve 10.1.0.4", "tempban Steve 1h test");
            h.await("[Steve] [kicked] You are banned");
            h.in("pardon Steve");
            h.await("Steve was unbanned by Console");
        }
        // The edit swaps "command-mode: base" for "command-mode: prefix". After that the bare
        // "ban" is an unknown command, and the commands are reached through their p-prefixed
        // names.
        try (BungeeHarness h = BungeeHarness.start(dir.resolve("prefix"), "command-mode: base", "command-mode: prefix")) {
            h.in("join Steve 10.1.0.4", "ban Steve test");
            h.await("[CONSOLE] Command not found");
            h.in("ptempban Steve 1h test");
            h.await("[Steve] [kicked] You are banned");
        }
    }

    @Test
    void b1b2OnMariaDb() throws Exception {
        // The edits switch storage from SQLite to MariaDB, on a database whose name carries this
        // process's id.
        String[] db = BungeeHarness.mariadb("pp_test_jobs", true);
        try (BungeeHarness h = BungeeHarness.start(dir, db)) {
            h.await("Database: MySQL/MariaDB");
            h.in("join Steve 10.1.0.4", "ban Steve 7d Cheating");
            h.await("[Steve] [kicked] You are banned from this network. | Reason: Cheating");
        }
        // A new instance over the same database still finds the ban.
        try (BungeeHarness h = BungeeHarness.start(dir.resolve("second"), db)) {
            h.in("join Steve 10.1.0.4");
            h.await("[Steve] [kicked] You are banned");
        } finally {
            // The database is dropped even when an assertion above fails.
            BungeeHarness.mariadb("pp_test_jobs", false);
        }
    }

    @Test
    void b2PunishCommands() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            // Mod holds ban and notify, Staff holds notify only, and Steve, Alex and Bob hold
            // neither, so Steve's /ban below is refused.
            h.in("join Mod 10.1.0.2", "perm Mod purplepunish.ban true", "perm Mod purplepunish.notify true",
                    "join Staff 10.1.0.3", "perm Staff purplepunish.notify true",
                    "join Steve 10.1.0.4", "join Alex 10.1.0.5", "join Bob 10.1.0.6");
            h.in("chat Steve /ban Alex test");
            h.await("[Steve] You do not have permission");
            // "Cheating" is a configured reason with a default of 30 days.
            h.in("chat Mod /ban Steve Cheating");
            String screen = h.await("[Steve] [kicked] You are banned from this network. | Reason: Cheating | By: Mod | Expires: ");
            // The expiry is shown after some time has passed since the ban was made, so both "29
            // days, 23 hours" and "30 days" are accepted.
            assertTrue(screen.matches(".*Expires: (29 days, 23 hours|30 days).*"), screen);
            // This is the first punishment of the run, so its id is 1.
            assertTrue(h.await("[Staff]").endsWith("Steve was banned by Mod for Cheating (30d, #1)"));
            assertTrue(h.await("[Mod] ").endsWith("(30d, #1)"));
            // Mod holds purplepunish.notify yet has exactly one line, so the operator gets only
            // its own feedback and not the staff notice as well.
            assertEquals(1, h.lines("[Mod]").size(), "operator gets feedback only");
            h.in("mute Alex 10m flood");
            h.await("[Alex] You have been muted by Console.");
            h.in("warn Alex Spam");
            h.await("[Alex] You have been warned by Console.");
            h.in("kick Alex AFK");
            h.await("[Alex] [kicked] You have been kicked. | Reason: AFK");
            h.in("banip Bob alts");
            h.await("[Bob] [kicked] Your address is banned");
            // The ban, mute, warn and kick took ids 1 to 4, so this IP ban is #5. The wait gives
            // the notice time to arrive, because lines() reads the output without waiting.
            h.in("wait 5");
            assertTrue(h.lines("[Staff]").stream().anyMatch(l -> l.endsWith("10.1.0.6 was IP banned by Console for alts (permanent, #5)")));
            // Alex was kicked just above, so he is no longer online.
            h.in("kick Alex again");
            h.await("Alex is not online.");
            h.in("ban Nobody test");
            h.await("Player Nobody was not found.");
            // With a target but no duration or reason, the command replies with its usage.
            h.in("ban Mod");
            h.await("Usage: /ban");
        }
    }

    @Test
    void b3RevokeOnANewInstance() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            h.in("join Steve 10.1.0.4", "join Alex 10.1.0.5", "ban Steve test");
            h.await("Steve was banned");
            h.in("mute Alex test");
            h.await("Alex was muted");
            h.in("banip 10.1.0.9 test");
            h.await("10.1.0.9 was IP banned");
            h.in("warn Alex test");
            // The ban, mute, IP ban and warning take ids 1 to 4, so the warning is #4.
            assertTrue(h.await("Alex was warned").endsWith("(#4)"));
        }
        // Nobody is online on, or has been seen by, this instance.
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            // This second host uses the same directory and data, but no player has joined it, so
            // every revoke has to find its target from stored data alone.
            h.in("unban Steve");
            h.await("Steve was unbanned by Console.");
            h.in("unmute Alex");
            h.await("Alex was unmuted by Console.");
            h.in("unbanip 10.1.0.9");
            h.await("10.1.0.9 was unbanned by Console.");
            h.in("unwarn Alex 4");
            h.await("Warning #4 of Alex was removed by Console.");
            // These are three failing revokes: an id Alex does not have, an id that is not a
            // number, and a second unban of an already unbanned player.
            h.in("unwarn Alex 99", "unwarn Alex four", "unban Steve");
            h.await("Alex has no active warning #99.");
            h.await("four is not a warning id.");
            h.await("Steve is not banned.");
            h.in("join Steve 10.1.0.4");
            // With the ban revoked, no kick line may appear within 700 ms of Steve joining.
            h.absent("[kicked]");
        }
    }

    @Test
    void b4ReadCommands() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            h.in("join Steve 10.1.0.4", "join Alex 10.1.0.5", "ban Steve 1d hack");
            h.await("Steve was banned");
            h.in("mute Alex 1h spam");
            h.await("Alex was muted");
            h.in("banip 10.1.0.7 alts");
            h.await("10.1.0.7 was IP banned");
            // The ban, mute and IP ban took ids 1 to 3, so the ten warnings get ids 4 to 13.
            for (int i = 1; i <= 10; i++) h.in("warn Alex rude" + i);
            for (int i = 1; i <= 10; i++) h.await("for rude" + i + " (");
            h.in("history Alex");
            // Alex has eleven entries, the mute #2 and the warnings #4 to #13, which fill two
            // pages newest first. So #13 leads page 1 and the mute lands on page 2.
            h.await("History of Alex (page 1/2)");
            h.await("#13 Warning by Console");
            h.in("history Alex 2");
            h.await("#2 Mute by Console");
            h.await("Page 2/2");
            h.in("banlist", "baniplist", "mutelist");
            // The remaining time reads "23h 59m", because part of the 1d ban has already passed by
            // the time the list is shown.
            h.await("#1 Steve by Console: hack (23h 59m");
            h.await("#3 10.1.0.7 by Console: alts (permanent)");
            h.await("#2 Alex by Console: spam (59m");
            h.in("check Alex", "check 10.1.0.7", "check Steve", "check 10.1.0.8", "banlist 2");
            h.await("Alex is muted: spam");
            h.await("10.1.0.7 is IP banned: alts");
            h.await("Steve is banned: hack");
            h.await("10.1.0.8 has no active ban or mute.");
            // The single active ban fits on page 1, so page 2 of the ban list is empty.
            h.await("No active bans on this page.");
        }
    }

    @Test
    void b5EnforcementAtLoginAndChat() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            // Remembered at login, so an offline player is found by name.
            h.in("join Steve 10.1.0.4", "wait 10", "quit Steve", "ban Steve test");
            h.await("Steve was banned");
            h.in("join Steve 10.1.0.4");
            h.await("[Steve] [kicked] You are banned from this network.");
            h.in("banip 10.1.0.8 test", "wait 10", "join Eve 10.1.0.8");
            h.await("[Eve] [kicked] Your address is banned");
            h.in("join Alex 10.1.0.5", "mute Alex 1h spam");
            h.await("Alex was muted");
            // While muted, plain chat and /msg are blocked, but /list still reaches the server.
            h.in("chat Alex hello", "chat Alex /msg Bob hi", "chat Alex /list");
            h.await("You are muted (spam), 59m");
            h.await("You cannot use that command while muted (spam).");
            h.await("[server] <Alex> /list");
            h.absent("<Alex> hello");
            h.in("unmute Alex");
            h.await("Alex was unmuted");
            h.in("chat Alex hello again");
            h.await("[server] <Alex> hello again");
        }
    }

    @Test
    void b6HelpReloadAndTabCompletion() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            h.in("join Mod 10.1.0.2", "join Steve 10.1.0.4", "chat Mod /pp");
            h.await("[Mod] PurplePunish - commands");
            h.in("chat Mod /purplepunish reload");
            assertTrue(h.await("You do not have permission to do that.").startsWith("[Mod]"));
            Path messages = h.data.resolve("messages_en.yml");
            // The reload message is changed on disk, so the reply proves the messages were read
            // again from the file.
            Files.writeString(messages, Files.readString(messages).replace("Configuration and messages reloaded.", "Reloaded again."));
            h.in("perm Mod purplepunish.admin true", "chat Mod /pp reload");
            h.await("Reloaded again.");
            // After op, each completion line must appear exactly once, with several candidates
            // joined by ", ". For example, the prefix "3" completes to "30d".
            h.in("op Mod", "tab Mod /ban St", "tab Mod /ban Steve 3", "tab Mod /ban Steve 7d Ch", "tab Mod /pp r",
                    "tab Mod /banip 10.1", "tab Mod /mute Steve 1h Sp");
            for (String s : List.of("[tab] Steve", "[tab] 30d", "[tab] Cheating", "[tab] reload", "[tab] 10.1.0.2, 10.1.0.4", "[tab] Spam")) {
                assertEquals(1, h.lines(s).size(), s);
            }
        }
    }

    @Test
    void b7BedrockPlayers() throws Exception {
        try (BungeeHarness h = BungeeHarness.start(dir)) {
            h.in("join .Bee 10.1.0.21 " + BEDROCK_UUID, "join Jay 10.1.0.21", "banip .Bee test");
            h.await("plays on Bedrock; IP bans are off for Bedrock players.");
            h.in("banip 127.0.0.1 test");
            h.await("The address 127.0.0.1 of 127.0.0.1 is protected");
            // The Java player on that address is kicked, the Bedrock one stays and may still join.
            h.in("banip Jay test");
            h.await("[Jay] [kicked] Your address is banned");
            h.absent("[.Bee] [kicked]");
            // "mute Bee" without the leading dot still finds the Bedrock player .Bee.
            h.in("quit .Bee", "join .Bee 10.1.0.21 " + BEDROCK_UUID, "join Java 10.1.0.30", "mute Bee 1h spam", "mute Java 1h spam");
            h.await("[Java] You have been muted");
            h.await("[.Bee] You have been muted");
            h.in("chat .Bee hi", "chat Java hi");
            String bedrock = h.lines("You are muted (spam)").get(0);
            // The first matching line is .Bee's and the second is Java's; substring(7) drops the
            // seven characters of "[Java] ".
            String java = h.lines("You are muted (spam)").get(1).substring(7);
            assertTrue(bedrock.startsWith("[.Bee] "));
            // The Bedrock text keeps Latin-1 letters only.
            assertTrue(bedrock.chars().allMatch(c -> c < 0x100), bedrock);
            // The Java text has at least one character above Latin-1, which the Bedrock version of
            // the same message does not.
            assertFalse(java.chars().allMatch(c -> c < 0x100), java);
        }
    }

    @Test
    void b10DiscordWebhooks() throws Exception {
        // A local HTTP server records each webhook post it receives.
        HttpStandIn discord = new HttpStandIn(0, List.of());
        // The edits point the webhook at that server and enable it, turn off warn events, and set
        // the server id to hub-1.
        try (BungeeHarness h = BungeeHarness.start(dir, "enabled: false\n  webhook-url: \"\"",
                "enabled: true\n  webhook-url: \"" + discord.url("/api/webhooks/1/x") + "\"", "    warn: true", "    warn: false",
                "server-id: default\n  events", "server-id: hub-1\n  events")) {
            h.in("join Steve 10.1.0.4", "warn Steve first", "ban Steve 1d Cheating");
            String ban = discord.awaitWebhook("Banned Steve", 5000);
            // The ban post carries the reason, the duration in backticks and the server id.
            assertTrue(ban != null && ban.contains("Cheating") && ban.contains("`1d`") && ban.contains("`hub-1`"), ban);
            h.in("unban Steve");
            assertTrue(discord.awaitWebhook("Revoked ban of Steve", 5000) != null);
            // The earlier "warn Steve first" produced no post, because warn events are switched
            // off.
            assertTrue(discord.webhooks().stream().noneMatch(w -> w.body().contains("Warned")));
        } finally {
            discord.stop();
        }
    }
}
