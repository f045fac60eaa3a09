/*
 * Scans a message synchronously for blocked words and configured regexes, turning each match into
 * a detection with score 1.0 and the shared actions. The constructor compiles each blocked word
 * once into a literal, case-insensitive pattern; after that every field is final, so a config
 * change means building a new detector. detect wraps scan in a completed future, and scan runs the
 * word patterns first, then the regex patterns, both through collect, and adds the hit count to
 * storage.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import fr.pririria.purplenetwork.purpleAutoModeration.config.WordFilterConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local detector backed by the configurable word + regex lists in
 * {@link WordFilterConfig}.
 *
 * <p>Both the blocked-words list and the regex list share a single
 * {@link RuleActions}; detections are told apart by their
 * {@link DetectionSource} field.</p>
 */
public final class WordFilterDetector implements Detector {

    private static final String CATEGORY_WORD = "word-filter";
    private static final String CATEGORY_REGEX = "regex";

    /** Cap on the matches collected per pattern. */
    private static final int MAX_MATCHES_PER_PATTERN = 50;

    private final boolean enabled;
    private final List<Pattern> wordPatterns;
    private final List<Pattern> regexPatterns;
    private final RuleActions actions;
    private final StorageManager storage;

    public WordFilterDetector(WordFilterConfig config, StorageManager storage) {
        this.storage = storage;
        this.enabled = config.enabled();
        this.actions = config.actions();
        // Regex patterns are taken from the config as given; only blocked words are compiled here.
        this.regexPatterns = config.regexPatterns();

        // UNICODE_CASE extends case-insensitive matching to non-ASCII letters, so "ÉCOLE" also
        // matches "école".
        int flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        List<Pattern> compiled = new ArrayList<>();
        for (String word : config.blockedWords()) {
            // Null and blank entries are dropped so none of them becomes a pattern.
            if (word == null || word.isBlank()) continue;
            // Pattern.quote makes the word literal. With whole-word matching, "bad" in "bad badly
            // BAD" matches "bad" and "BAD" but not "badly", giving two detections instead of
            // three.
            String regex = config.matchWholeWord()
                    ? "\\b" + Pattern.quote(word) + "\\b"
                    : Pattern.quote(word);
            try {
                compiled.add(Pattern.compile(regex, flags));
            } catch (RuntimeException ignored) {
                // Words that fail to compile are skipped.
            }
        }
        this.wordPatterns = List.copyOf(compiled);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public CompletableFuture<DetectorOutput> detect(String message) {
        return CompletableFuture.completedFuture(scan(message));
    }

    private DetectorOutput scan(String message) {
        // Null or empty input returns clean without touching storage.
        if (message == null || message.isEmpty()) return DetectorOutput.clean();

        List<Detection> detections = new ArrayList<>();

        for (Pattern p : wordPatterns) {
            collect(p, message, DetectionSource.WORD_FILTER, CATEGORY_WORD, detections);
        }
        for (Pattern p : regexPatterns) {
            collect(p, message, DetectionSource.REGEX, CATEGORY_REGEX, detections);
        }

        if (!detections.isEmpty()) {
            // Adds the number of detections, not one per message.
            storage.incrementStat(StorageManager.WORDFILTER_HITS, detections.size());
        }
        return DetectorOutput.of(detections);
    }

    private void collect(Pattern p, String message, DetectionSource source, String category, List<Detection> out) {
        Matcher matcher = p.matcher(message);
        int guard = 0;
        // find() is evaluated before the guard, so one pattern yields at most 50 detections;
        // matches skipped below as empty still use up the guard.
        while (matcher.find() && guard++ < MAX_MATCHES_PER_PATTERN) {
            String matched = matcher.group();
            if (matched == null || matched.isEmpty()) continue;
            // Each match is its own detection, so a repeated word adds repeated entries, while
            // DetectionResult keeps its token only once.
            out.add(new Detection(source, category, matched, 1.0, actions));
        }
    }
}
