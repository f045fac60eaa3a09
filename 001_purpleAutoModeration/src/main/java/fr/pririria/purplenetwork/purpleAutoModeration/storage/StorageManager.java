package fr.pririria.purplenetwork.purpleAutoModeration.storage;

import fr.pririria.purplenetwork.purpleAutoModeration.config.StorageConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewStatus;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ViolationRecord;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Owns the storage pipeline: it picks a {@link StorageProvider} from config,
 * initializes it, and exposes a non-blocking API.
 *
 * <p>Every operation is funnelled onto a single, dedicated background worker
 * thread so callers never block on storage I/O:
 *
 * <ul>
 *   <li>Operations that return data are dispatched via {@link #supply} and return
 *       a {@link CompletableFuture}; chain callbacks onto it rather than blocking.</li>
 *   <li>Fire-and-forget writes are submitted with {@link #run} and return
 *       immediately.</li>
 * </ul>
 *
 * <p>A <em>single</em> worker executes every storage task serially in submission
 * order, so the backends' multi-step operations never run concurrently and
 * writes keep their order.
 *
 * <p>If the configured backend fails to initialize, the manager falls back to the
 * YAML backend so the plugin keeps running.
 */
public final class StorageManager {

    /**
     * These values are stored as stat_key, which the SQL backends declare as VARCHAR(64).
     */
    public static final String MESSAGES_SCANNED = "messages-scanned";
    public static final String MESSAGES_FLAGGED = "messages-flagged";
    public static final String MESSAGES_DELETED = "messages-deleted";
    public static final String MESSAGES_CENSORED = "messages-censored";
    public static final String COMMANDS_EXECUTED = "commands-executed";
    public static final String WORDFILTER_HITS = "wordfilter-hits";
    public static final String OPENAI_REQUESTS = "openai-requests";
    public static final String OPENAI_FLAGGED = "openai-flagged";
    public static final String OPENAI_ERRORS = "openai-errors";
    public static final String REVIEWS_CREATED = "reviews-created";
    public static final String REVIEWS_APPROVED = "reviews-approved";
    public static final String REVIEWS_PUNISHED = "reviews-punished";
    public static final String NOTIFICATIONS_SENT = "notifications-sent";
    public static final String WEBHOOKS_SENT = "webhooks-sent";

    private final File dataFolder;
    private final Logger log;
    private final StorageConfig config;

    private ExecutorService executor;
    private StorageProvider provider;
    /**
     * This field is volatile because activeType() may be read from threads other than the one that
     * ran start.
     */
    private volatile StorageType activeType;

    public StorageManager(File dataFolder, Logger log, StorageConfig config) {
        this.dataFolder = dataFolder;
        this.log = log;
        this.config = config;
    }

    public void start() {
        // There is one thread, so tasks run strictly in submission order. It is a daemon so it
        // never keeps the JVM alive.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PurpleAutoModeration-Storage");
            t.setDaemon(true);
            return t;
        });

        // The executor is created before the provider so that it exists whichever backend ends up
        // active.
        StorageProvider chosen = create(config.type());
        try {
            chosen.init();
            provider = chosen;
            activeType = config.type();
            log.info("Storage backend ready: " + activeType);
        } catch (Exception primaryFailure) {
            log.log(Level.SEVERE, "Failed to initialize " + config.type() + " storage; falling back to YAML.", primaryFailure);
            // The fallback is installed even if its init throws, so provider is never left null
            // after start.
            StorageProvider fallback = new YamlStorage(new File(dataFolder, "moderation-data.yml"), log);
            try {
                fallback.init();
            } catch (Exception fatal) {
                log.log(Level.SEVERE, "YAML fallback storage also failed to initialize.", fatal);
            }
            provider = fallback;
            activeType = StorageType.YAML;
        }
    }

    private StorageProvider create(StorageType type) {
        return switch (type) {
            case MYSQL -> new MySqlStorage(config, log);
            case SQLITE -> new SqliteStorage(new File(dataFolder, config.sqliteFile()), config.tablePrefix(), log);
            case YAML -> new YamlStorage(new File(dataFolder, "moderation-data.yml"), log);
        };
    }

    public void shutdown() {
        if (executor == null) {
            return;
        }
        // Queue the close behind any in-flight work so it never races a write.
        executor.submit(() -> {
            if (provider != null) {
                provider.close();
            }
        });
        // Shutdown follows the submit because tasks submitted after shutdown are rejected. The
        // close task still runs after all queued work.
        executor.shutdown();
        try {
            // Waits at most 10 seconds for queued writes and the close before interrupting the
            // worker.
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so that callers up the stack can still see it.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    /**
     * Currently active backend (may differ from the configured one if a
     * fallback occurred).
     */
    public StorageType activeType() {
        return activeType;
    }

    // ------------------------------------------------------------------
    // Execution + safety plumbing
    // ------------------------------------------------------------------

    /**
     * Run {@code task} on the storage worker, never on the calling thread.
     * Returned future completes on the worker; chain callbacks onto it rather
     * than blocking. Unexpected failures are surfaced as a failed future.
     */
    private <T> CompletableFuture<T> supply(Supplier<T> task) {
        // If the task throws, the future completes exceptionally instead of the exception reaching
        // the caller.
        return CompletableFuture.supplyAsync(task, executor);
    }

    /**
     * Run {@code task} on the storage worker without blocking the caller.
     * Failures are logged; the caller is not notified (fire-and-forget).
     */
    private void run(Runnable task, String description) {
        // The description is built on the calling thread. Only RuntimeException is caught and
        // logged here.
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                log.log(Level.SEVERE, "Storage task failed: " + description, e);
            }
        });
    }

    // ------------------------------------------------------------------
    // Violation counters
    // ------------------------------------------------------------------

    public CompletableFuture<Integer> recordViolation(UUID id, String name, long now, long resetWindowMillis) {
        // Callers should use the returned count from the future. A value of 0 means the backend
        // write failed.
        return supply(() -> provider.recordViolation(id, name, now, resetWindowMillis));
    }

    public CompletableFuture<ViolationRecord> getViolations(UUID id) {
        return supply(() -> provider.getViolations(id));
    }

    public void resetViolations(UUID id) {
        run(() -> provider.resetViolations(id), "resetViolations " + id);
    }

    // ------------------------------------------------------------------
    // Detection history
    // ------------------------------------------------------------------

    public void recordDetection(DetectionRecord record) {
        run(() -> provider.recordDetection(record), "recordDetection " + record.playerName());
    }

    public CompletableFuture<List<DetectionRecord>> getHistory(UUID id, int limit) {
        return supply(() -> provider.getHistory(id, limit));
    }

    // ------------------------------------------------------------------
    // Review queue
    // ------------------------------------------------------------------

    public CompletableFuture<Long> createReview(ReviewRecord record) {
        return supply(() -> provider.createReview(record));
    }

    public void resolveReview(long id, ReviewStatus status, String moderator, long resolvedAt) {
        run(() -> provider.resolveReview(id, status, moderator, resolvedAt), "resolveReview " + id);
    }

    public CompletableFuture<ReviewRecord> getReview(long id) {
        return supply(() -> provider.getReview(id));
    }

    public CompletableFuture<List<ReviewRecord>> getPendingReviews() {
        return supply(() -> provider.getPendingReviews());
    }

    // ------------------------------------------------------------------
    // Statistics
    // ------------------------------------------------------------------

    public void incrementStat(String key) {
        incrementStat(key, 1L);
    }

    public void incrementStat(String key, long delta) {
        run(() -> provider.incrementStat(key, delta), "incrementStat " + key);
    }

    public CompletableFuture<Map<String, Long>> getStats() {
        return supply(() -> provider.getStats());
    }
}
