/*
 * Turns message text into a ModerationResponse by POSTing it to the configured moderation endpoint
 * and parsing the first result's flag and category scores. moderate first runs cheap checks
 * (configured, blank, length), then the cache, then the rate limiter, and only then sends; each
 * early exit returns an already completed future. Transport, status and parse failures all become
 * ERROR or RATE_LIMITED responses rather than exceptional futures. reconfigure swaps config, key,
 * cache and limiter, which the request path reads through volatile fields.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.openai;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.pririria.purplenetwork.purpleAutoModeration.config.OpenAIConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calls OpenAI's moderation endpoint asynchronously to score message text.
 *
 * <p>The API key is read from the config and falls back to the {@code OPENAI_API_KEY} environment
 * variable. Requests run on the supplied executor and results are returned on a
 * {@link CompletableFuture}; the client never blocks the caller. Identical messages are served from
 * a short-lived LRU cache, and outgoing requests are capped by a {@link RateLimiter}.</p>
 */
public final class OpenAIModerationClient {

    private static final String ENV_API_KEY = "OPENAI_API_KEY";

    private final Logger log;
    private final HttpClient http;
    /**
     * Volatile because reconfigure replaces these objects outright while requests may be running
     * on other threads.
     */
    private volatile ModerationCache cache;
    private volatile RateLimiter rateLimiter;

    private volatile OpenAIConfig config;
    private volatile String apiKey;

    public OpenAIModerationClient(OpenAIConfig config, Executor executor, Logger log) {
        this.log = log;
        this.config = config;
        this.apiKey = resolveApiKey(config);
        // The TTL is configured in seconds, so 60 becomes 60000 ms; the long literal keeps large
        // values from overflowing int.
        this.cache = new ModerationCache(config.cacheMaxSize(), config.cacheTtlSeconds() * 1000L);
        this.rateLimiter = new RateLimiter(config.maxRequestsPerMinute());
        // The HttpClient is built once, so its connect timeout and executor keep the constructor's
        // values even after reconfigure.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(Math.max(1, config.requestTimeoutMs())))
                .executor(executor)
                .build();
    }

    /** Re-applies a fresh config, re-resolves the API key and rebuilds the cache and rate limiter. */
    public void reconfigure(OpenAIConfig newConfig) {
        this.config = newConfig;
        this.apiKey = resolveApiKey(newConfig);
        // Cached results may come from the old settings, so the cache starts empty.
        this.cache = new ModerationCache(newConfig.cacheMaxSize(), newConfig.cacheTtlSeconds() * 1000L);
        this.rateLimiter = new RateLimiter(newConfig.maxRequestsPerMinute());
    }

    /** {@code true} when moderation is enabled <em>and</em> an API key is available. */
    public boolean isConfigured() {
        // Both conditions matter: a blank or missing key would only produce rejected requests, so
        // moderation is skipped instead.
        return config.enabled() && apiKey != null && !apiKey.isBlank();
    }

    /**
     * Scores {@code message}. Never completes exceptionally — every failure mode is expressed as a
     * {@link ModerationResponse} status.
     */
    public CompletableFuture<ModerationResponse> moderate(String message) {
        if (!isConfigured()) {
            return CompletableFuture.completedFuture(
                    ModerationResponse.of(ModerationResponse.Status.SKIPPED, "OpenAI moderation disabled"));
        }
        if (message == null || message.isBlank()) {
            return CompletableFuture.completedFuture(
                    ModerationResponse.of(ModerationResponse.Status.SKIPPED, "blank message"));
        }
        int max = config.maxMessageLength();
        // A max of zero or less disables the length check; with max 500, a 501-character message
        // is skipped unscored.
        if (max > 0 && message.length() > max) {
            return CompletableFuture.completedFuture(
                    ModerationResponse.of(ModerationResponse.Status.SKIPPED, "message exceeds max-message-length"));
        }

        if (config.cacheEnabled()) {
            // The key is the exact message text, so a difference in case or spacing misses the
            // cache. Hits return before the rate limiter, so they spend no request slot.
            ModerationResponse cached = cache.get(message);
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }
        }

        // A slot is taken only once a real HTTP request is certain to be attempted.
        if (!rateLimiter.tryAcquire()) {
            return CompletableFuture.completedFuture(
                    ModerationResponse.of(ModerationResponse.Status.RATE_LIMITED, "client rate limit reached"));
        }

        HttpRequest request;
        try {
            // Building can throw at runtime, for example when the endpoint is not a valid URI;
            // this is turned into an ERROR response instead of escaping.
            request = buildRequest(message);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "[openai] Failed to build moderation request: " + e.getMessage(), e);
            return CompletableFuture.completedFuture(
                    ModerationResponse.of(ModerationResponse.Status.ERROR, e.getMessage()));
        }

        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .handle((response, throwable) -> {
                    if (throwable != null) {
                        // The async send usually wraps the real exception, so its cause is
                        // unwrapped to log a meaningful message.
                        Throwable cause = throwable.getCause() != null ? throwable.getCause() : throwable;
                        log.log(Level.WARNING, "[openai] Moderation request failed: " + cause.getMessage());
                        return ModerationResponse.of(ModerationResponse.Status.ERROR, cause.getMessage());
                    }
                    ModerationResponse result = handleResponse(response);
                    // Only successful results are cached, so errors and rate-limited outcomes are
                    // retried on the next identical message.
                    if (result.isOk() && config.cacheEnabled()) {
                        cache.put(message, result);
                    }
                    return result;
                });
    }

    private HttpRequest buildRequest(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("model", config.model());
        body.addProperty("input", message);
        // This per-request timeout bounds the whole exchange, unlike the client's connect timeout.
        return HttpRequest.newBuilder()
                .uri(URI.create(config.endpoint()))
                .timeout(Duration.ofMillis(Math.max(1, config.requestTimeoutMs())))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + apiKey)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
    }

    private ModerationResponse handleResponse(HttpResponse<String> response) {
        int code = response.statusCode();
        String bodyText = response.body();

        // 429 is checked first so it is reported as RATE_LIMITED rather than a plain ERROR.
        if (code == 429) {
            // Other non-2xx codes fall through to ERROR with a shortened copy of the body.
            return ModerationResponse.of(ModerationResponse.Status.RATE_LIMITED, "OpenAI returned HTTP 429 (rate limited)");
        }
        if (code < 200 || code >= 300) {
            return ModerationResponse.of(ModerationResponse.Status.ERROR,
                    "OpenAI returned HTTP " + code + ": " + summarize(bodyText));
        }

        try {
            // A body that is not a JSON object makes Gson throw, and the catch below turns that
            // into a malformed-response ERROR.
            JsonObject root = JsonParser.parseString(bodyText).getAsJsonObject();
            JsonArray results = root.getAsJsonArray("results");
            if (results == null || results.isEmpty()) {
                return ModerationResponse.of(ModerationResponse.Status.ERROR, "OpenAI response had no results");
            }
            JsonObject first = results.get(0).getAsJsonObject();
            // A missing flagged field is read as false rather than failing the parse.
            boolean flagged = first.has("flagged") && first.get("flagged").getAsBoolean();

            Map<OpenAICategory, Double> scores = new EnumMap<>(OpenAICategory.class);
            JsonObject categoryScores = first.getAsJsonObject("category_scores");
            if (categoryScores != null) {
                for (Map.Entry<String, JsonElement> entry : categoryScores.entrySet()) {
                    // Keys that map to no known category, and null scores, are dropped; a score
                    // that is not numeric throws and the whole response becomes ERROR.
                    OpenAICategory category = OpenAICategory.fromApiKey(entry.getKey());
                    if (category != null && !entry.getValue().isJsonNull()) {
                        scores.put(category, entry.getValue().getAsDouble());
                    }
                }
            }
            return ModerationResponse.ok(flagged, scores);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "[openai] Failed to parse moderation response: " + e.getMessage());
            return ModerationResponse.of(ModerationResponse.Status.ERROR, "malformed response: " + e.getMessage());
        }
    }

    /** Drops all cached moderation results. */
    public void clearCache() {
        cache.clear();
    }

    public int cacheSize() {
        return cache.size();
    }

    /**
     * A non-blank config key wins over the environment variable; either one is trimmed, and null
     * means no key is available.
     */
    private String resolveApiKey(OpenAIConfig cfg) {
        String configured = cfg.apiKey();
        if (configured != null && !configured.isBlank()) {
            return configured.trim();
        }
        String env = System.getenv(ENV_API_KEY);
        if (env != null && !env.isBlank()) {
            return env.trim();
        }
        return null;
    }

    private static String summarize(String body) {
        if (body == null || body.isBlank()) {
            return "(empty body)";
        }
        String trimmed = body.strip();
        // Long bodies are cut so log and error text stay short: a 450-character body becomes its
        // first 300 characters plus an ellipsis.
        return trimmed.length() > 300 ? trimmed.substring(0, 300) + "…" : trimmed;
    }
}
