/*
 * Turns the OpenAI moderation client's asynchronous response into detector output. detect
 * snapshots the current config, asks the client to moderate the message, then map converts the
 * response status into detections and bumps request, error and flagged counters in storage.
 * reconfigure swaps the config and forwards it to the client so both stay in step. A request
 * already in flight keeps the thresholds it started with.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import fr.pririria.purplenetwork.purpleAutoModeration.config.OpenAIConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.ModerationResponse;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAICategory;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAIModerationClient;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Adapter that wraps the {@link OpenAIModerationClient} as a
 * {@link Detector}. Maps OpenAI category scores against the configurable
 * thresholds in {@link OpenAIConfig#thresholds()}.
 *
 * <p>An OpenAI failure is reported as {@link DetectorOutput#failure()} so
 * the {@link ModerationService} can report that the OpenAI step did not
 * complete cleanly &mdash; see {@link ModerationOutcome}.</p>
 */
public final class OpenAIDetector implements Detector {

    private final OpenAIModerationClient client;
    private final StorageManager storage;
    /**
     * Volatile so a reconfigure from another thread is seen by later detect calls without locking.
     */
    private volatile OpenAIConfig config;

    public OpenAIDetector(OpenAIConfig config, OpenAIModerationClient client, StorageManager storage) {
        this.config = config;
        this.client = client;
        this.storage = storage;
    }

    public void reconfigure(OpenAIConfig newConfig) {
        this.config = newConfig;
        this.client.reconfigure(newConfig);
    }

    @Override
    public boolean isEnabled() {
        // Enablement follows the client alone; the thresholds map plays no part in whether this
        // detector runs.
        return client.isConfigured();
    }

    @Override
    public CompletableFuture<DetectorOutput> detect(String message) {
        // Read once so the thresholds and actions used in map come from the same config, even if
        // reconfigure runs before the response arrives.
        OpenAIConfig cfg = this.config;
        return client.moderate(message).thenApply(response -> map(response, cfg));
    }

    private DetectorOutput map(ModerationResponse response, OpenAIConfig cfg) {
        return switch (response.status()) {
            // Skipped and rate-limited responses yield clean output, leave errored unset and count
            // no request.
            case SKIPPED -> DetectorOutput.clean();
            case RATE_LIMITED -> DetectorOutput.clean();
            // An error counts both as a request and as an error, and sets errored so the
            // ModerationOutcome can report it.
            case ERROR -> {
                storage.incrementStat(StorageManager.OPENAI_REQUESTS);
                storage.incrementStat(StorageManager.OPENAI_ERRORS);
                yield DetectorOutput.failure();
            }
            case OK -> {
                storage.incrementStat(StorageManager.OPENAI_REQUESTS);
                List<Detection> detections = new ArrayList<>();
                for (Map.Entry<OpenAICategory, Double> entry : cfg.thresholds().entrySet()) {
                    double score = response.score(entry.getKey());
                    // Strictly greater than: with a threshold of 0.5, a score of 0.5 is not
                    // flagged while 0.62 is. Only categories listed in the thresholds map are
                    // checked at all.
                    if (score > entry.getValue()) {
                        // matched is null, so DetectionResult records no token for these; the
                        // category string is the category's API key.
                        detections.add(new Detection(
                                DetectionSource.OPENAI,
                                entry.getKey().apiKey(),
                                null,
                                score,
                                cfg.actions()));
                    }
                }
                // Counted once per flagged message, however many categories cross their
                // thresholds.
                if (!detections.isEmpty()) {
                    storage.incrementStat(StorageManager.OPENAI_FLAGGED);
                }
                yield DetectorOutput.of(detections);
            }
        };
    }

}
