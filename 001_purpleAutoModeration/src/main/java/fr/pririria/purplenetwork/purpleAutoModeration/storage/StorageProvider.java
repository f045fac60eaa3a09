package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewStatus;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ViolationRecord;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Pluggable persistence layer. All calls are funnelled through a single worker
 * executor by {@link StorageManager}, so implementations are never invoked
 * concurrently.
 */
public interface StorageProvider {

    /**
     * Called once by StorageManager.start before any other method. Throwing here makes the manager
     * switch to YAML storage.
     */
    void init() throws Exception;

    void close();

    // --- Violation counters ---------------------------------------------------

    /**
     * Record one violation and return the resulting count. If
     * {@code resetWindowMillis > 0} and the last violation is older than that
     * window, the counter is reset before incrementing.
     */
    int recordViolation(UUID playerId, String playerName, long now, long resetWindowMillis);

    /**
     * Returns null when the player has no stored violations.
     */
    ViolationRecord getViolations(UUID playerId);

    void resetViolations(UUID playerId);

    // --- Detection history ----------------------------------------------------

    void recordDetection(DetectionRecord record);

    /**
     * Newest first. The SQL backend treats a limit below 1 as 1.
     */
    List<DetectionRecord> getHistory(UUID playerId, int limit);

    // --- Review queue ---------------------------------------------------------

    /** Persist a new review and return its generated id. */
    long createReview(ReviewRecord record);

    /**
     * Sets the final status, moderator and resolution time of an existing review.
     */
    void resolveReview(long id, ReviewStatus status, String moderator, long resolvedAt);

    /**
     * Returns null when no review has that id.
     */
    ReviewRecord getReview(long id);

    List<ReviewRecord> getPendingReviews();

    // --- Statistics -----------------------------------------------------------

    void incrementStat(String key, long delta);

    Map<String, Long> getStats();
}
