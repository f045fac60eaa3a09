package fr.pririria.purplenetwork.purpleAutoModeration.openai;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Caps outgoing requests to a number per rolling minute. A limit of 0 or less means no limit.
 * Safe to call from several threads at once.
 */
final class RateLimiter {

    private static final long WINDOW_MILLIS = 60_000L;

    private final int maxPerMinute;
    /** Times of the requests granted within the last minute, oldest first. */
    private final Deque<Long> granted = new ArrayDeque<>();

    RateLimiter(int maxPerMinute) {
        this.maxPerMinute = maxPerMinute;
    }

    /** Takes a slot if one is free in the last minute; {@code false} when the limit is reached. */
    synchronized boolean tryAcquire() {
        if (maxPerMinute <= 0) {
            return true;
        }
        long now = System.currentTimeMillis();
        while (!granted.isEmpty() && now - granted.peekFirst() >= WINDOW_MILLIS) {
            granted.pollFirst();
        }
        if (granted.size() >= maxPerMinute) {
            return false;
        }
        granted.addLast(now);
        return true;
    }
}
