/*
 * Immutable row describing one flagged message: the player, detector source and category, score,
 * the message text, what matched, the actions taken and when. The factory leaves id at 0; storage
 * ignores that value and assigns its own sequence number.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage.record;

import java.util.UUID;

public record DetectionRecord(
        long id,
        UUID playerId,
        String playerName,
        String source,
        String category,
        double score,
        String message,
        String matched,
        String actions,
        long timestamp
) {

    /** Convenience factory for records that have not been persisted yet (id 0). */
    public static DetectionRecord create(UUID playerId, String playerName, String source, String category,
                                         double score, String message, String matched, String actions, long timestamp) {
        return new DetectionRecord(0L, playerId, playerName, source, category, score, message, matched, actions, timestamp);
    }
}
