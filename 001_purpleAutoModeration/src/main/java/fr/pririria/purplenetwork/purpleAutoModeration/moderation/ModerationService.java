package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import fr.pririria.purplenetwork.purpleAutoModeration.config.PluginConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAIModerationClient;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Orchestrator that runs every enabled {@link Detector} against an
 * incoming message and folds their outputs into a single
 * {@link DetectionResult}. The returned future completes after all
 * detectors have settled.
 */
public final class ModerationService {

    private final OpenAIDetector openAi;
    private final StorageManager storage;
    /**
     * Volatile and swapped whole on reconfigure, so analysis threads see either the old filter or
     * the new one, never a half-built one.
     */
    private volatile WordFilterDetector wordFilter;

    public ModerationService(PluginConfig config,
                             OpenAIModerationClient client,
                             StorageManager storage) {
        this.storage = storage;
        this.wordFilter = new WordFilterDetector(config.wordFilter(), storage);
        this.openAi = new OpenAIDetector(config.openai(), client, storage);
    }

    /**
     * Rebuilds the word filter and reconfigures the OpenAI detector from a
     * fresh config.
     */
    public void reconfigure(PluginConfig config) {
        this.wordFilter = new WordFilterDetector(config.wordFilter(), storage);
        this.openAi.reconfigure(config.openai());
    }

    /**
     * Runs every active detector against {@code message}. The future
     * resolves to a {@link ModerationOutcome} carrying both the
     * {@link DetectionResult} and whether any detector reported a hard
     * failure.
     */
    public CompletableFuture<ModerationOutcome> analyze(String message) {
        List<Detector> active = new ArrayList<>(2);
        // Read the field once, so the enabled check and detect() use the same instance even if
        // reconfigure runs meanwhile.
        WordFilterDetector wf = this.wordFilter;
        if (wf.isEnabled()) active.add(wf);
        if (openAi.isEnabled()) active.add(openAi);

        // With nothing enabled, complete at once with an unflagged, non-errored outcome.
        if (active.isEmpty()) {
            return CompletableFuture.completedFuture(new ModerationOutcome(new DetectionResult(message), false));
        }

        List<CompletableFuture<DetectorOutput>> futures = new ArrayList<>(active.size());
        for (Detector detector : active) {
            // Every detector is started before any is waited on, so the OpenAI call is not held up
            // by the others.
            futures.add(detector.detect(message));
        }

        // allOf waits for every future; if one completes exceptionally, the returned future fails
        // too and no partial result is built.
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                .thenApply(ignored -> aggregate(message, futures));
    }

    /**
     * Runs only the OpenAI detector and returns its outcome (including the
     * {@code errored} flag).
     */
    public CompletableFuture<ModerationOutcome> analyzeOpenAiOnly(String message) {
        // An unconfigured OpenAI gives a clean, non-errored outcome, not a failure.
        if (!openAi.isEnabled()) {
            return CompletableFuture.completedFuture(new ModerationOutcome(new DetectionResult(message), false));
        }
        return openAi.detect(message).thenApply(output -> {
            DetectionResult result = new DetectionResult(message);
            for (Detection d : output.detections()) result.add(d);
            return new ModerationOutcome(result, output.errored());
        });
    }

    /**
     * Synchronous local check using the {@link WordFilterDetector} only;
     * OpenAI is never invoked. Returns a clean {@link ModerationOutcome}
     * when the word filter is disabled.
     */
    public ModerationOutcome analyzeLocalOnly(String message) {
        DetectionResult result = new DetectionResult(message);
        WordFilterDetector wf = this.wordFilter;
        if (wf.isEnabled()) {
            // join() returns at once because the word filter always hands back an already
            // completed future.
            DetectorOutput out = wf.detect(message).join();
            for (Detection d : out.detections()) result.add(d);
        }
        return new ModerationOutcome(result, false);
    }

    private ModerationOutcome aggregate(String message, List<CompletableFuture<DetectorOutput>> futures) {
        DetectionResult result = new DetectionResult(message);
        boolean errored = false;
        for (CompletableFuture<DetectorOutput> future : futures) {
            // join() does not block here, since allOf has already completed every future.
            DetectorOutput output = future.join();
            for (Detection detection : output.detections()) {
                result.add(detection);
            }
            // One errored output marks the whole outcome errored, while detections from the other
            // detectors are kept.
            errored |= output.errored();
        }
        return new ModerationOutcome(result, errored);
    }
}
