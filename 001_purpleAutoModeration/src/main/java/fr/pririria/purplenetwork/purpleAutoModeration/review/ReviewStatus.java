package fr.pririria.purplenetwork.purpleAutoModeration.review;

import java.util.Locale;

/** The state of a review: waiting for a moderator, or resolved one way or the other. */
public enum ReviewStatus {
    PENDING,
    APPROVED,
    PUNISHED;

    /** Reads a stored status name, in any case; null or unknown text gives {@code null}. */
    public static ReviewStatus parse(String name) {
        if (name == null) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
