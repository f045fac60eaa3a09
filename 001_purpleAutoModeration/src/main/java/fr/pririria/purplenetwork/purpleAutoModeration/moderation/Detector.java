package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import java.util.concurrent.CompletableFuture;

/**
 * Pluggable moderation detector. A {@link ModerationService} runs every
 * enabled detector against a message and merges their detections into a
 * single {@link DetectionResult}.
 */
public interface Detector {

    /**
     * Cheap predicate evaluated before {@link #detect(String)}. Returning
     * {@code false} lets the {@link ModerationService} skip the detector.
     */
    boolean isEnabled();

    /**
     * Inspects a single message. Synchronous detectors return an already
     * completed future so the aggregation has a uniform shape.
     */
    CompletableFuture<DetectorOutput> detect(String message);

}
