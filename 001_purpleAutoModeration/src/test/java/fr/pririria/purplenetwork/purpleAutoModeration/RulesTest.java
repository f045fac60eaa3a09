/*
 * Tests the moderation rules in two ways. Some tests start the plug-in through PamServer, drive it
 * with console lines ("join", "chat", "wait", "pam reload") and match the output lines seen since
 * the last input. Others build one component directly from inline YAML, such as the word filter,
 * the escalation levels or the violation store. Each test that starts a StorageManager shuts it
 * down in a finally block.
 */
package fr.pririria.purplenetwork.purpleAutoModeration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.pririria.purplenetwork.purpleAutoModeration.config.EscalationConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.config.StorageConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.config.WordFilterConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.Detection;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.WordFilterDetector;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The rules the jobs rest on: spam checks, filter matching, OpenAI verdicts and failures, escalation levels and windows. */
class RulesTest {

    private static final Logger LOG = Logger.getLogger("test");

    /**
     * Each test gets a fresh directory, which holds both PamServer's data folder and the
     * StorageManager files.
     */
    @TempDir
    Path dir;

    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration c = new YamlConfiguration();
        c.load(new StringReader(text));
        return c;
    }

    /**
     * Builds the storage settings from the single line "type: <type>" and starts the store; the
     * caller owns it and must call shutdown.
     */
    private StorageManager storage(String type) throws Exception {
        StorageManager storage = new StorageManager(dir.toFile(), LOG,
                StorageConfig.from(yaml("type: " + type + "\n")));
        storage.start();
        return storage;
    }

    @Test
    void spamSimilarityFloodAndDuplicateWindow() throws Exception {
        try (PamServer s = new PamServer(dir)) {
            // A cooldown of 0 leaves only the similarity, flood and duplicate checks to fire, and
            // the duplicate memory resets after 1 second.
            s.config("anti-spam.enabled", true, "anti-spam.cooldown-ms", 0, "anti-spam.duplicate-reset-seconds", 1)
                    .start("join Steve", "join Mod");
            s.in("chat Steve hello").await("[Mod]", "<Steve> hello");
            // 1 edit in 5 letters is 0.8 similar, under the 0.85 limit.
            s.in("chat Steve hallo").await("[Mod]", "<Steve> hallo");
            // Blocked although only the case differs from the last accepted "hallo", so the
            // similarity check ignores case.
            s.in("chat Steve HALLO").await("[Steve]", "do not repeat the same message");
            // The wait must outlast the one-second duplicate reset, because the same text is then
            // accepted again.
            s.in("wait 24");
            s.in("chat Steve hallo").await("[Mod]", "<Steve> hallo");
            // Four in a row are allowed, five are a flood.
            s.in("chat Steve oooo").await("[Mod]", "<Steve> oooo");
            s.in("chat Steve ooooo").await("[Steve]", "do not repeat characters");
        }
    }

    @Test
    void filterMatchesWholeWordsAnyCaseAndRegexAsWritten() throws Exception {
        StorageManager storage = storage("yaml");
        try {
            // The blocked word has surrounding spaces and mixed case, and it still matches "ASS",
            // so it is trimmed and compared without case; the regex is used as written.
            String words = "enabled: true\nblocked-words: [' Ass ']\nregex: ['bad+']\n";
            WordFilterDetector whole = new WordFilterDetector(WordFilterConfig.from(yaml(words), LOG), storage);
            // "class" holds "ass" only inside a word, and "BAD" misses the lower-case regex
            // "bad+", so nothing matches.
            assertEquals(List.of(), matches(whole, "first class BAD"));
            assertEquals(List.of("ASS", "baddd"), matches(whole, "what an ASS, baddd"));
            WordFilterDetector inside = new WordFilterDetector(
                    WordFilterConfig.from(yaml(words + "match-whole-word: false\n"), LOG), storage);
            // With whole-word matching off, "class" yields its inner "ass".
            assertEquals(List.of("ass"), matches(inside, "first class"));
        } finally {
            storage.shutdown();
        }
    }

    /**
     * detect returns a future; join blocks until the verdict is in, then each detection is reduced
     * to its matched text.
     */
    private static List<String> matches(WordFilterDetector detector, String message) {
        return detector.detect(message).join().detections().stream().map(Detection::matched).toList();
    }

    @Test
    void openAiThresholdFastPathAndFailOpenOrClosed() throws Exception {
        // The word list maps "idiot" to harassment at the default score, and "meh" to harassment
        // at exactly 0.8.
        try (PamServer s = new PamServer(dir, "idiot=harassment", "meh=harassment:0.8")) {
            s.config("openai.enabled", true, "openai.hold-messages-for-analysis", false).start("join Steve", "join Mod");
            // Fast path: the message goes out, the warning follows the verdict.
            s.in("chat Steve you idiot").await("[Mod]", "<Steve> you idiot");
            // No new input is sent, so this await still searches from the chat line and catches
            // the warning that follows the verdict.
            s.await("[Steve]", "broke the chat rules");
            // A score equal to the 0.8 threshold does not flag.
            s.in("chat Steve meh").await("[Mod]", "<Steve> meh");
            s.absent("[Steve]", "broke the chat rules");

            // An endpoint that answers with no JSON is an error: held messages pass only when failing open.
            YamlConfiguration c = YamlConfiguration.loadConfiguration(s.file("config.yml"));
            c.set("openai.endpoint", s.http.url("/broken"));
            c.set("openai.hold-messages-for-analysis", true);
            c.set("openai.fail-open", false);
            c.save(s.file("config.yml"));
            s.in("pam reload");
            s.in("chat Steve hello there");
            // With holding on and fail-open off, the failed check keeps the message from Mod for
            // the whole 300 ms.
            s.absent("[Mod]", "<Steve> hello there");
            c.set("openai.fail-open", true);
            c.save(s.file("config.yml"));
            s.in("pam reload");
            s.in("chat Steve hello again").await("[Mod]", "<Steve> hello again");
        }
    }

    @Test
    void escalationRunsTheHighestLevelReached() throws Exception {
        // The non-numeric level "x" must not disturb the numeric levels 3 and 5.
        EscalationConfig cfg = EscalationConfig.from(yaml(
                "enabled: true\nviolations:\n  3: [warn]\n  5: [kick]\n  x: [ignored]\n"), LOG);
        assertEquals(List.of(), cfg.commandsFor(2));
        assertEquals(List.of("warn"), cfg.commandsFor(3));
        assertEquals(List.of("warn"), cfg.commandsFor(4));
        // A count of 9 passes both levels and returns only level 5's commands, not the commands of
        // both levels.
        assertEquals(List.of("kick"), cfg.commandsFor(9));
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void violationCountRestartsOnlyAfterTheWindow(String type) throws Exception {
        StorageManager storage = storage(type);
        try {
            UUID id = UUID.randomUUID();
            // Arguments are player id, name, time in ms and window in ms, and the result is the
            // new count. A gap of exactly 60_000 keeps counting (2), a gap of 60_001 restarts at
            // 1, and a window of 0 never restarts, even after a gap of millions.
            assertEquals(1, storage.recordViolation(id, "Steve", 1_000, 60_000).join());
            assertEquals(2, storage.recordViolation(id, "Steve", 61_000, 60_000).join());
            assertEquals(1, storage.recordViolation(id, "Steve", 121_001, 60_000).join());
            assertEquals(2, storage.recordViolation(id, "Steve", 10_000_000, 0).join());
        } finally {
            storage.shutdown();
        }
    }
}
