package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

/**
 * A single detection contributed to a {@link DetectionResult}.
 */
public record Detection(
        DetectionSource source,
        String category,
        String matched,
        double score,
        RuleActions actions
) {

    /**
     * Rounds to a whole percent, e.g. a score of 0.876 gives "88%".
     */
    public String scorePercent() {
        return Math.round(score * 100.0) + "%";
    }
}
