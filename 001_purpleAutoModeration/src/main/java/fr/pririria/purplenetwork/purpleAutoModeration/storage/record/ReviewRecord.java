package fr.pririria.purplenetwork.purpleAutoModeration.storage.record;

import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewStatus;

import java.util.UUID;

/**
 * A queued moderation case awaiting a human decision.
 *
 * @param id           storage-assigned id
 * @param playerId     offending player
 * @param playerName   name at time of detection
 * @param category     detection category
 * @param message      offending message
 * @param status       current {@link ReviewStatus}
 * @param moderator    name of the resolving moderator, or empty
 * @param createdAt    epoch millis the case was queued
 * @param resolvedAt   epoch millis the case was resolved, or 0
 */
public record ReviewRecord(
        long id,
        UUID playerId,
        String playerName,
        String category,
        String message,
        ReviewStatus status,
        String moderator,
        long createdAt,
        long resolvedAt
) {

    /** Creates a fresh pending review (used before the backend assigns an id). */
    public static ReviewRecord createPending(UUID playerId, String playerName, String category,
                                             String message, long createdAt) {
        // An empty moderator and a resolvedAt of 0 mark an unresolved case. The 0 id is replaced
        // by the id createReview returns.
        return new ReviewRecord(0L, playerId, playerName, category, message,
                ReviewStatus.PENDING, "", createdAt, 0L);
    }

    /** Returns a copy of this record resolved by the given moderator. */
    public ReviewRecord resolved(ReviewStatus newStatus, String moderatorName, long resolvedAtMillis) {
        // The id, player, message and createdAt are kept. Only the three fields that resolveReview
        // writes change.
        return new ReviewRecord(id, playerId, playerName, category, message,
                newStatus, moderatorName, createdAt, resolvedAtMillis);
    }
}
