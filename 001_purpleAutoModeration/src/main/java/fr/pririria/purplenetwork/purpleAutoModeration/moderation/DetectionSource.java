package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

/**
 * Identifies which detector emitted a {@link Detection}.
 */
public enum DetectionSource {
    /**
     * WORD_FILTER and REGEX both come from WordFilterDetector; OPENAI from OpenAIDetector.
     */
    WORD_FILTER,
    REGEX,
    OPENAI
}
