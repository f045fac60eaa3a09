/*
 * Snapshot of one player's running violation count and last violation time.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage.record;

import java.util.UUID;

public record ViolationRecord(UUID playerId, String playerName, int count, long lastViolation) {}
