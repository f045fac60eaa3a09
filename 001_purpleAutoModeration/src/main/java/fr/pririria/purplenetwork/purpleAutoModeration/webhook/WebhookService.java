/*
 * Builds a Discord webhook JSON message, with one embed holding the flagged text plus player,
 * category and score fields, and posts it asynchronously. send reads the config reference once, so
 * a concurrent reconfigure cannot mix two configs in one request; reconfigure only swaps that
 * volatile reference. The HTTP client runs on the injected executor, and the completion callback
 * logs failures and non-2xx replies. On success it bumps the WEBHOOKS_SENT counter in storage.
 * send returns nothing, so the delivery outcome shows only in logs and stats.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.webhook;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import fr.pririria.purplenetwork.purpleAutoModeration.config.ActionsConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.Detection;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.DetectionResult;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.util.Text;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

/**
 * Delivers a rich Discord embed to the configured webhook whenever a chat
 * message is flagged.
 *
 * <p>Implemented with the JDK's built-in {@link HttpClient}. Network I/O is
 * performed asynchronously via the executor supplied at construction time.
 */
public final class WebhookService {

    private static final int EMBED_COLOR = 0x8A2BE2; // purple accent
    /**
     * Text.truncate cuts longer text to 1499 characters plus an ellipsis, so the description never
     * exceeds 1500 characters.
     */
    private static final int MAX_DESCRIPTION = 1500;

    private final HttpClient http;
    private final Messages messages;
    private final StorageManager storage;
    private final Logger log;
    /**
     * volatile, so a config set by reconfigure on one thread is seen by threads calling send.
     */
    private volatile ActionsConfig config;

    public WebhookService(ActionsConfig config, Messages messages, Executor executor,
                          StorageManager storage, Logger log) {
        this.config = config;
        this.messages = messages;
        this.storage = storage;
        this.log = log;
        // The 10-second connect timeout applies per connection; the request below sets its own
        // 10-second overall timeout.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .executor(executor)
                .build();
    }

    public void reconfigure(ActionsConfig config) {
        this.config = config;
    }

    /**
     * Sends a notification for {@code result}, attributing it to
     * {@code playerName}. No-op when no webhook is configured.
     */
    public void send(String playerName, DetectionResult result) {
        ActionsConfig cfg = this.config;
        // With no webhook configured, no payload is built and no request is made.
        if (!cfg.hasWebhook()) return;

        String payload = buildPayload(cfg, playerName, result);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(cfg.webhookUrl()))
                .timeout(Duration.ofSeconds(10))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8))
                .build();

        // sendAsync returns at once; the callback below runs later, off the caller's thread.
        http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, throwable) -> {
                    // When delivery throws, response is null, so the method returns before reading
                    // it.
                    if (throwable != null) {
                        log.warning("[webhook] Delivery failed: " + throwable.getMessage());
                        return;
                    }
                    int code = response.statusCode();
                    // Only 2xx counts as delivered; for example, 204 increments the stat and 400
                    // is logged with its body.
                    if (code < 200 || code >= 300) {
                        log.warning("[webhook] Discord returned HTTP " + code + ": " + response.body());
                    } else {
                        storage.incrementStat(StorageManager.WEBHOOKS_SENT);
                    }
                });
    }

    private String buildPayload(ActionsConfig cfg, String playerName, DetectionResult result) {
        JsonObject body = new JsonObject();
        body.addProperty("username", cfg.webhookUsername());
        // The avatar is left out when null or blank instead of being sent as an empty value.
        if (cfg.webhookAvatarUrl() != null && !cfg.webhookAvatarUrl().isBlank()) {
            body.addProperty("avatar_url", cfg.webhookAvatarUrl());
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", label("webhook.title"));
        embed.addProperty("color", EMBED_COLOR);

        // Colour codes are stripped before truncating, so "&cHello" becomes "Hello" and codes do
        // not use up the length budget.
        String safeMessage = Text.truncate(Text.strip(result.originalMessage()), MAX_DESCRIPTION);
        embed.addProperty("description", safeMessage);

        JsonArray fields = new JsonArray();
        fields.add(field(label("webhook.field-player"), playerName));
        fields.add(field(label("webhook.field-category"), result.categorySummary()));
        // The score shows only the primary detection, even when several detections fired.
        fields.add(field(label("webhook.field-score"), percent(result)));
        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        body.add("embeds", embeds);

        // Gson escapes quotes and control characters in the message text.
        return body.toString();
    }

    private JsonObject field(String name, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("name", safe(name));
        f.addProperty("value", safe(value));
        f.addProperty("inline", true);
        return f;
    }

    private String label(String key) {
        // Strip any in-game colour codes.
        return safe(Text.strip(messages.string(key)));
    }

    private static String safe(String value) {
        // Null or empty values are replaced with a dash.
        return (value == null || value.isEmpty()) ? "\u2014" : value;
    }

    private static String percent(DetectionResult result) {
        Detection primary = result.primary();
        // With no primary detection, the score shows as "0%".
        return primary == null ? "0%" : primary.scorePercent();
    }
}
