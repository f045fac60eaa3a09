package fr.pririria.purplenetwork.purpleAutoModeration.review;

import java.util.UUID;

/** The runtime representation of a pending human-review request. */
public record ReviewRequest(
        long id,
        UUID playerId,
        String playerName,
        String category,
        String message,
        boolean held
) { }
