package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Aggregated result of a moderation run. Detections are appended one by
 * one; matched tokens are collected without duplicates.
 *
 * <p>Mutable and not safe to share between threads while still being
 * populated.</p>
 */
public final class DetectionResult {

    private final String originalMessage;
    private final List<Detection> detections = new ArrayList<>();
    private final Set<String> matchedTokens = new LinkedHashSet<>();

    public DetectionResult(String originalMessage) {
        // A null message is stored as empty, so originalMessage() never returns null.
        this.originalMessage = originalMessage == null ? "" : originalMessage;
    }

    public void add(Detection detection) {
        if (detection == null) return;
        detections.add(detection);
        // Detections with a null or blank match (OpenAI ones carry none) still count but add no
        // token; the set keeps first-seen order and drops repeats.
        if (detection.matched() != null && !detection.matched().isBlank()) {
            matchedTokens.add(detection.matched());
        }
    }

    public boolean flagged() {
        return !detections.isEmpty();
    }

    public List<Detection> detections() {
        return Collections.unmodifiableList(detections);
    }

    public Set<String> matchedTokens() {
        return Collections.unmodifiableSet(matchedTokens);
    }

    public String originalMessage() {
        return originalMessage;
    }

    /**
     * Union of actions across every detection.
     */
    public RuleActions actions() {
        // Starting from NONE means an empty result yields no actions.
        RuleActions combined = RuleActions.NONE;
        for (Detection d : detections) {
            combined = combined.merge(d.actions());
        }
        return combined;
    }

    /**
     * Highest-scoring detection, ties broken by insertion order; null when
     * nothing was detected.
     */
    public Detection primary() {
        Detection best = null;
        for (Detection d : detections) {
            // Strict greater-than keeps the earliest detection when scores are equal.
            if (best == null || d.score() > best.score()) best = d;
        }
        return best;
    }

    /** Comma-joined list of distinct categories ("word-filter, regex"). */
    public String categorySummary() {
        Set<String> cats = new LinkedHashSet<>();
        for (Detection d : detections) cats.add(d.category());
        // Returns an empty string when nothing was detected.
        return String.join(", ", cats);
    }
}
