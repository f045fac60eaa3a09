package fr.pririria.purplenetwork.purpleAutoModeration.openai;

import java.util.Collections;
import java.util.Map;

/**
 * The result of asking OpenAI to moderate a single piece of text. Instances are immutable.
 */
public final class ModerationResponse {

    /** Why a moderation result did or did not carry scores. */
    public enum Status {
        /** The API call succeeded and {@link #scores()} holds the categories OpenAI reported. */
        OK,
        /** Moderation was skipped (disabled, message too long, or blank). */
        SKIPPED,
        /** A rate limit was hit: either the client-side limit or HTTP 429 from OpenAI. */
        RATE_LIMITED,
        /** The API call failed (transport error, non-2xx response, malformed response, etc.). */
        ERROR
    }

    private final Status status;
    private final boolean apiFlagged;
    private final Map<OpenAICategory, Double> scores;
    private final String error;

    private ModerationResponse(Status status, boolean apiFlagged, Map<OpenAICategory, Double> scores, String error) {
        this.status = status;
        this.apiFlagged = apiFlagged;
        this.scores = scores;
        this.error = error;
    }

    /** A successful scored response. */
    public static ModerationResponse ok(boolean apiFlagged, Map<OpenAICategory, Double> scores) {
        return new ModerationResponse(Status.OK, apiFlagged, Collections.unmodifiableMap(scores), null);
    }

    /** A non-scored outcome (skip, rate-limit, or error). */
    public static ModerationResponse of(Status status, String error) {
        return new ModerationResponse(status, false, Collections.emptyMap(), error);
    }

    public Status status() {
        return status;
    }

    public boolean isOk() {
        return status == Status.OK;
    }

    /** Whether OpenAI's own {@code flagged} boolean was true for this input. */
    public boolean apiFlagged() {
        return apiFlagged;
    }

    public Map<OpenAICategory, Double> scores() {
        return scores;
    }

    /** The score reported for a category, or {@code 0.0} when absent. */
    public double score(OpenAICategory category) {
        return scores.getOrDefault(category, 0.0);
    }

    /** Human-readable detail for {@link Status#ERROR} / {@link Status#RATE_LIMITED}; may be null. */
    public String error() {
        return error;
    }
}
