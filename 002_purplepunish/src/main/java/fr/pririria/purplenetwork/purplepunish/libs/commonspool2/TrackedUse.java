/*
 * Reports when an object was last used; the Instant form reads getLastUsed as epoch milliseconds.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

import java.time.Instant;

public interface TrackedUse {

    @Deprecated
    long getLastUsed();

    default Instant getLastUsedInstant() {
        return Instant.ofEpochMilli(getLastUsed());
    }

}
