/*
 * Maps message text to a stored moderation response with an expiry time, keeping at most maxSize
 * entries. When the bound is passed, the least recently read or written entry is evicted, and
 * expired entries are removed only when they are read. Every operation is synchronized on the
 * instance because an access-ordered LinkedHashMap reorders itself on reads as well as writes.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.openai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small thread-safe LRU cache with time-to-live expiry, used to avoid re-scoring identical
 * messages within a short window.
 */
final class ModerationCache {

    private record Entry(ModerationResponse response, long expiresAt) { }

    private final int maxSize;
    private final long ttlMillis;
    private final LinkedHashMap<String, Entry> map;

    ModerationCache(int maxSize, long ttlMillis) {
        // Clamped to at least 1, so a zero or negative size still keeps the latest entry rather
        // than evicting it on every put.
        this.maxSize = Math.max(1, maxSize);
        this.ttlMillis = ttlMillis;
        this.map = new LinkedHashMap<>(16, 0.75f, true) { // access-order for LRU
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
                // Checked after each put: with maxSize 2, a third key makes size 3, so the entry
                // touched longest ago is dropped.
                return size() > ModerationCache.this.maxSize;
            }
        };
    }

    synchronized ModerationResponse get(String key) {
        Entry e = map.get(key);
        if (e == null) {
            return null;
        }
        // An expired entry is removed only when read, so stale entries that are never read stay
        // until size eviction or clear.
        if (System.currentTimeMillis() > e.expiresAt()) {
            map.remove(key);
            return null;
        }
        return e.response();
    }

    synchronized void put(String key, ModerationResponse response) {
        map.put(key, new Entry(response, System.currentTimeMillis() + ttlMillis));
    }

    synchronized void clear() {
        map.clear();
    }

    synchronized int size() {
        return map.size();
    }
}
