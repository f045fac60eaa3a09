/*
 * Pairs a detection result with a hard-failure flag, and flagged simply defers to the result.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

public record ModerationOutcome(DetectionResult result, boolean openAiErrored) {

    public boolean flagged() {
        return result.flagged();
    }

}
