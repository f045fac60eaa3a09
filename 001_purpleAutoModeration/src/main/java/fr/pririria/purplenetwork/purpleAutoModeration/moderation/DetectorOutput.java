package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import java.util.List;

/**
 * Outcome of a single {@link Detector#detect(String)} invocation.
 *
 * <p>{@code errored} lets an external detector (OpenAI) report a hard
 * failure to the pipeline without throwing. {@link ModerationService}
 * aggregates every detector's outcome into a {@link ModerationOutcome}.</p>
 */
public record DetectorOutput(
        List<Detection> detections,
        boolean errored
) {

    private static final DetectorOutput CLEAN = new DetectorOutput(List.of(), false);
    private static final DetectorOutput ERRORED = new DetectorOutput(List.of(), true);

    public DetectorOutput {
        // Copying makes the list immutable; List.copyOf throws on a null list or null element.
        detections = List.copyOf(detections);
    }

    public static DetectorOutput clean() {
        return CLEAN;
    }

    public static DetectorOutput failure() {
        return ERRORED;
    }

    public static DetectorOutput of(List<Detection> detections) {
        // An empty list reuses the shared CLEAN instance instead of building a new record.
        return detections.isEmpty() ? CLEAN : new DetectorOutput(detections, false);
    }

}
