/*
 * Keeps all moderation data (per-player violation counters, numbered detection history, review
 * cases and named stat totals) in one in-memory YamlConfiguration loaded from a single file, and
 * rewrites the whole file after every mutating call. init must run before any other method,
 * because data stays null until then. Two id sequences are restored from and saved under the
 * counters section, so detection and review ids keep growing across restarts. Every public method
 * except the constructor is synchronized on the instance, so the tree and the sequences change
 * under one lock. Save failures are logged, not thrown, so callers never learn that a write
 * failed.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewStatus;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ViolationRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-backed storage. The whole database is a single in-memory
 * {@link YamlConfiguration}, written to disk after mutations.
 */
public final class YamlStorage implements StorageProvider {

    /**
     * Read once in init and fully overwritten on each save.
     */
    private final File file;
    private final Logger log;
    private YamlConfiguration data;
    /**
     * Last detection id handed out; it is pre-incremented, so on an empty file the first id is 1.
     */
    private long detectionSeq;
    private long reviewSeq;

    public YamlStorage(File file, Logger log) {
        this.file = file;
        this.log = log;
    }

    @Override
    public synchronized void init() {
        // Creates the parent folders so that a later save can write the file; the result of mkdirs
        // is not checked.
        if (file.getParentFile() != null && !file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        this.data = YamlConfiguration.loadConfiguration(file);
        // Both counters fall back to 0 when the file or the key is absent.
        this.detectionSeq = data.getLong("counters.detection-id", 0L);
        this.reviewSeq = data.getLong("counters.review-id", 0L);
    }

    @Override
    public synchronized void close() {
        save();
    }

    private void save() {
        // Counters are copied into the tree before each write, so the file always carries the
        // latest ids with the data.
        data.set("counters.detection-id", detectionSeq);
        data.set("counters.review-id", reviewSeq);
        try {
            data.save(file);
        } catch (IOException e) {
            // The in-memory change is kept, so the next successful save still persists it.
            log.log(Level.SEVERE, "Failed to save YAML storage file " + file, e);
        }
    }

    // ---- violations ---------------------------------------------------

    @Override
    public synchronized int recordViolation(UUID playerId, String playerName, long now, long resetAfterMillis) {
        String base = "violations." + playerId;
        int existing = data.getInt(base + ".count", 0);
        long last = data.getLong(base + ".last", 0L);

        // Decay example: resetAfterMillis 600000, last 1000, now 700000 gives a gap of 699000,
        // which exceeds the window, so the count restarts at 1. A gap exactly equal to the window
        // keeps counting, and resetAfterMillis of 0 or less turns decay off.
        boolean decay = resetAfterMillis > 0 && existing > 0 && (now - last) > resetAfterMillis;
        // Without decay, an existing 3 becomes 4; a player with no entry starts at 1.
        int count = (existing == 0 || decay) ? 1 : existing + 1;

        data.set(base + ".name", playerName);
        data.set(base + ".count", count);
        // The window is measured from the most recent violation, not from the first.
        data.set(base + ".last", now);
        save();
        return count;
    }

    @Override
    public synchronized ViolationRecord getViolations(UUID playerId) {
        String base = "violations." + playerId;
        // Returns null for a player with no entry, so callers must handle that case.
        if (!data.contains(base)) return null;
        return new ViolationRecord(
                playerId,
                data.getString(base + ".name", ""),
                data.getInt(base + ".count", 0),
                data.getLong(base + ".last", 0L)
        );
    }

    @Override
    public synchronized void resetViolations(UUID playerId) {
        // Setting the path to null removes the player's whole subtree.
        data.set("violations." + playerId, null);
        save();
    }

    // ---- detections ---------------------------------------------------

    @Override
    public synchronized void recordDetection(DetectionRecord r) {
        // The record's own id is ignored (DetectionRecord.create passes 0); the next sequence
        // number is used instead.
        long id = ++detectionSeq;
        String base = "detections." + id;
        data.set(base + ".uuid", r.playerId().toString());
        data.set(base + ".name", r.playerName());
        data.set(base + ".source", r.source());
        data.set(base + ".category", r.category());
        data.set(base + ".score", r.score());
        data.set(base + ".message", r.message());
        data.set(base + ".matched", r.matched());
        data.set(base + ".actions", r.actions());
        data.set(base + ".time", r.timestamp());
        save();
    }

    @Override
    public synchronized List<DetectionRecord> getHistory(UUID playerId, int limit) {
        List<DetectionRecord> out = new ArrayList<>();
        ConfigurationSection sec = data.getConfigurationSection("detections");
        if (sec == null) return out;

        String wanted = playerId.toString();
        // Scans every stored detection, so the cost grows with the total history, not with one
        // player's share.
        for (String key : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(key);
            // Matches on the stored uuid string; entries that are not sections are skipped.
            if (s == null || !wanted.equals(s.getString("uuid"))) continue;
            // A key that is not a number maps to id 0 rather than failing.
            long id = parseLong(key);
            out.add(new DetectionRecord(
                    id, playerId, s.getString("name", ""), s.getString("source", ""),
                    s.getString("category", ""), s.getDouble("score", 0.0), s.getString("message", ""),
                    s.getString("matched", ""), s.getString("actions", ""), s.getLong("time", 0L)));
        }

        // Newest first, by stored time, not by id.
        out.sort(Comparator.comparingLong(DetectionRecord::timestamp).reversed());
        // Example: 5 matches with limit 3 gives a copy of the newest 3. A limit of 0 or below
        // gives an empty list whenever anything matched. The copy detaches the result from the
        // subList view.
        return out.size() > limit ? new ArrayList<>(out.subList(0, Math.max(0, limit))) : out;
    }

    // ---- review queue -------------------------------------------------

    @Override
    public synchronized long createReview(ReviewRecord r) {
        // Review ids come from their own sequence, independent of detection ids.
        long id = ++reviewSeq;
        writeReview(id, r.playerId(), r.playerName(), r.category(), r.message(),
                r.status(), r.moderator(), r.createdAt(), r.resolvedAt());
        save();
        return id;
    }

    private void writeReview(long id, UUID uuid, String name, String category, String message,
                             ReviewStatus status, String moderator, long createdAt, long resolvedAt) {
        String base = "reviews." + id;
        data.set(base + ".uuid", uuid.toString());
        data.set(base + ".name", name);
        data.set(base + ".category", category);
        data.set(base + ".message", message);
        // Status is stored by enum name and read back through ReviewStatus.parse.
        data.set(base + ".status", status.name());
        data.set(base + ".moderator", moderator);
        data.set(base + ".created", createdAt);
        data.set(base + ".resolved", resolvedAt);
    }

    @Override
    public synchronized void resolveReview(long id, ReviewStatus status, String moderator, long resolvedAt) {
        String base = "reviews." + id;
        // An unknown id returns without changing anything or writing the file.
        if (!data.contains(base)) return;
        data.set(base + ".status", status.name());
        data.set(base + ".moderator", moderator);
        data.set(base + ".resolved", resolvedAt);
        save();
    }

    @Override
    public synchronized ReviewRecord getReview(long id) {
        ConfigurationSection s = data.getConfigurationSection("reviews." + id);
        // Returns null when no review has that id.
        return s == null ? null : mapReview(id, s);
    }

    @Override
    public synchronized List<ReviewRecord> getPendingReviews() {
        List<ReviewRecord> out = new ArrayList<>();
        ConfigurationSection sec = data.getConfigurationSection("reviews");
        if (sec == null) return out;

        for (String key : sec.getKeys(false)) {
            ConfigurationSection s = sec.getConfigurationSection(key);
            if (s == null) continue;
            // Only entries whose status parses to PENDING are kept; other entries are skipped.
            if (ReviewStatus.parse(s.getString("status")) == ReviewStatus.PENDING) {
                out.add(mapReview(parseLong(key), s));
            }
        }
        // Oldest first, so the longest-waiting case comes first.
        out.sort(Comparator.comparingLong(ReviewRecord::createdAt));
        return out;
    }

    private ReviewRecord mapReview(long id, ConfigurationSection s) {
        // The uuid field is required here, because UUID.fromString throws on a missing or
        // malformed value.
        return new ReviewRecord(id, UUID.fromString(s.getString("uuid")), s.getString("name", ""),
                s.getString("category", ""), s.getString("message", ""),
                ReviewStatus.parse(s.getString("status")), s.getString("moderator", ""),
                s.getLong("created", 0L), s.getLong("resolved", 0L));
    }

    // ---- stats --------------------------------------------------------

    @Override
    public synchronized void incrementStat(String key, long delta) {
        // Read-modify-write under the lock: a missing key counts from 0, so 4 with delta 1 becomes
        // 5, and a negative delta lowers the total.
        long current = data.getLong("stats." + key, 0L);
        data.set("stats." + key, current + delta);
        save();
    }

    @Override
    public synchronized Map<String, Long> getStats() {
        // LinkedHashMap keeps the order of the keys in the stats section.
        Map<String, Long> out = new LinkedHashMap<>();
        ConfigurationSection sec = data.getConfigurationSection("stats");
        if (sec != null) {
            for (String key : sec.getKeys(false)) {
                out.put(key, sec.getLong(key));
            }
        }
        return out;
    }

    private static long parseLong(String s) {
        // Falls back to 0 for keys that are not numbers.
        try { return Long.parseLong(s); } catch (NumberFormatException ex) { return 0L; }
    }
}
