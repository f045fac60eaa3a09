/*
 * Runs chat moderation on each non-blank message from players without the bypass permission.
 * Holding happens when OpenAI is configured, holding is enabled and the event is asynchronous. The
 * hold path then blocks the chat thread until the combined analysis finishes, so the message can
 * still be cancelled or censored before it is shown. Otherwise the fast path applies the local
 * result at once and starts the OpenAI check in the background, where a flag can only trigger
 * actions. Errors and timeouts cancel the message unless fail-open is set.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.listener;

import fr.pririria.purplenetwork.purpleAutoModeration.PurpleAutoModeration;
import fr.pririria.purplenetwork.purpleAutoModeration.action.ActionDecision;
import fr.pririria.purplenetwork.purpleAutoModeration.action.ActionExecutor;
import fr.pririria.purplenetwork.purpleAutoModeration.config.PluginConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.ModerationOutcome;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.ModerationService;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAIModerationClient;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public final class ChatListener implements Listener {

    public static final String BYPASS_PERMISSION = "purpleautomoderation.bypass";

    private final PurpleAutoModeration plugin;
    private final ModerationService service;
    private final ActionExecutor actions;
    private final OpenAIModerationClient openAi;
    private final StorageManager storage;

    public ChatListener(PurpleAutoModeration plugin, ModerationService service,
                        ActionExecutor actions, OpenAIModerationClient openAi, StorageManager storage) {
        this.plugin = plugin;
        this.service = service;
        this.actions = actions;
        this.openAi = openAi;
        this.storage = storage;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (player.hasPermission(BYPASS_PERMISSION)) return;

        String message = event.getMessage();
        if (message == null || message.isBlank()) return;

        PluginConfig cfg = plugin.config();
        storage.incrementStat(StorageManager.MESSAGES_SCANNED);

        boolean openAiOn = openAi.isConfigured();
        // Holding blocks the calling thread, so it is only allowed on an asynchronous event; a
        // synchronous one runs on the server thread.
        boolean hold = cfg.openai().holdMessages() && openAiOn && event.isAsynchronous();

        if (hold) holdPath(event, player, message, cfg);
        else fastPath(event, player, message, openAiOn);
    }

    private void holdPath(AsyncPlayerChatEvent event, Player player, String message, PluginConfig cfg) {

        final ModerationOutcome outcome;
        try {
            // The wait is one second longer than the request timeout, which counts as at least 1
            // ms, e.g. 5000 gives 6000 ms and 0 gives 1001 ms.
            long timeoutMs = Math.max(1, cfg.openai().requestTimeoutMs()) + 1000L;
            outcome = service.analyze(message).get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restore the interrupt flag so code higher up the thread still sees it.
            Thread.currentThread().interrupt();
            failClosedIfNeeded(event, cfg);
            return;
        } catch (TimeoutException | ExecutionException e) {
            failClosedIfNeeded(event, cfg);
            return;
        }

        if (outcome.flagged()) {
            storage.incrementStat(StorageManager.MESSAGES_FLAGGED);
            apply(event, actions.execute(player, outcome.result()));
        } else if (outcome.openAiErrored()) {
            // An unflagged outcome with an OpenAI error is treated like a failure, so it obeys
            // fail-open too.
            failClosedIfNeeded(event, cfg);
        }
    }

    private void fastPath(AsyncPlayerChatEvent event, Player player, String message, boolean openAiOn) {

        ModerationOutcome local = service.analyzeLocalOnly(message);
        boolean localFlagged = local.flagged();
        if (localFlagged) {
            storage.incrementStat(StorageManager.MESSAGES_FLAGGED);
            ActionDecision decision = actions.execute(player, local.result());
            apply(event, decision);
            if (decision.delete()) return; // message deleted: skip the OpenAI check.
        }

        if (openAiOn) {
            service.analyzeOpenAiOnly(message).thenAccept(outcome -> {
                if (outcome.flagged()) {
                    // If the local check already counted this message, it is not counted again.
                    if (!localFlagged) storage.incrementStat(StorageManager.MESSAGES_FLAGGED);
                    // The chat event has already passed by now, so the decision returned here is
                    // not applied to the message.
                    actions.execute(player, outcome.result());
                }
            });
        }
    }

    /**
     * Deletion wins over censoring; the censored text is only used when the message is kept.
     */
    private void apply(AsyncPlayerChatEvent event, ActionDecision decision) {
        if (decision.delete()) {
            event.setCancelled(true);
        } else if (decision.hasCensor()) {
            event.setMessage(decision.censoredMessage());
        }
    }

    private void failClosedIfNeeded(AsyncPlayerChatEvent event, PluginConfig cfg) {
        if (!cfg.openai().failOpen()) {
            event.setCancelled(true);
        }
    }
}
