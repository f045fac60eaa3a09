/*
 * Turns a flagged detection into side effects and returns how the chat message should be
 * delivered. execute() first records history for every flagged result. It then derives deletion
 * and censoring, runs commands, notifications, webhook, file log and player warning in that order,
 * and finally opens a review or escalates. The config-derived fields are volatile and replaced by
 * reconfigure(), while the collaborators are fixed at construction and shared with the rest of the
 * plugin.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.action;

import fr.pririria.purplenetwork.purpleAutoModeration.config.ActionsConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.config.ReviewConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.escalation.EscalationManager;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.Detection;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.DetectionResult;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.RuleActions;
import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.util.Text;
import fr.pririria.purplenetwork.purpleAutoModeration.webhook.WebhookService;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Applies the {@link RuleActions} resolved for a flagged message.
 * <p>
 * This is the single place where every configured action is actually carried
 * out: recording history, incrementing statistics, sending in-game and external
 * warnings, opening review tickets, escalating punishments, running configured
 * commands, appending to the moderation log, deleting, and censoring.
 */
public final class ActionExecutor {

    private final StorageManager storage;
    private final CommandRunner commandRunner;
    private final ModeratorNotifier notifier;
    private final WebhookService webhook;
    private final ReviewManager reviews;
    private final EscalationManager escalation;
    private final Messages messages;

    /**
     * These four are written by reconfigure() from the reloading thread and read by whichever
     * thread calls execute().
     */
    private volatile ActionsConfig actionsConfig;
    private volatile boolean reviewHideUntilReviewed;
    private volatile boolean escalationEnabled;
    private volatile ModerationFileLog fileLog;

    public ActionExecutor(StorageManager storage, CommandRunner commandRunner,
                          ModeratorNotifier notifier, WebhookService webhook,
                          ReviewManager reviews, EscalationManager escalation,
                          ModerationFileLog fileLog, ActionsConfig actionsConfig,
                          ReviewConfig reviewConfig, boolean escalationEnabled, Messages messages) {
        this.storage = storage;
        this.commandRunner = commandRunner;
        this.notifier = notifier;
        this.webhook = webhook;
        this.reviews = reviews;
        this.escalation = escalation;
        this.fileLog = fileLog;
        this.actionsConfig = actionsConfig;
        // Only the hide-until-reviewed flag is taken from the review settings; nothing else in
        // ReviewConfig is used here.
        this.reviewHideUntilReviewed = reviewConfig.hideUntilReviewed();
        this.escalationEnabled = escalationEnabled;
        this.messages = messages;
    }

    /** Applies a hot-reloaded configuration snapshot. */
    public void reconfigure(ActionsConfig actionsConfig, ReviewConfig reviewConfig, boolean escalationEnabled,
                            ModerationFileLog fileLog) {
        this.actionsConfig = actionsConfig;
        this.fileLog = fileLog;
        this.reviewHideUntilReviewed = reviewConfig.hideUntilReviewed();
        this.escalationEnabled = escalationEnabled;
    }

    /**
     * Executes every action enabled by the result's {@link RuleActions}
     * and returns the resulting delivery decision.
     *
     * @param player the offender
     * @param result the flag result produced by the detection pipeline
     * @return the decision describing how the message should be delivered
     */
    public ActionDecision execute(Player player, DetectionResult result) {
        if (!result.flagged()) {
            // No history or statistics are recorded for unflagged results.
            return ActionDecision.none();
        }
        // Read once so the censor settings used below come from a single snapshot even if a reload
        // happens mid-call.
        ActionsConfig cfg = this.actionsConfig;
        RuleActions act = result.actions();
        long now = System.currentTimeMillis();

        // History is written before any other action and regardless of which actions are enabled.
        recordHistory(player, result, act, now);

        // A pending review also hides the message when configured to do so.
        boolean reviewRequested = act.createReview();
        // Example: deleteMessage false, createReview true, hideUntilReviewed true gives delete =
        // true, so the message is hidden while the review is pending.
        boolean delete = act.deleteMessage()
                || (reviewRequested && reviewHideUntilReviewed);

        // The deleted-messages stat counts only explicit deletes, not messages hidden by a pending
        // review.
        if (act.deleteMessage()) {
            storage.incrementStat(StorageManager.MESSAGES_DELETED);
        }
        String censored = null;
        // A deleted message is never censored, so censored stays null and the decision reports no
        // censor.
        if (!delete && act.censorMessage()) {
            censored = censor(result, cfg);
            storage.incrementStat(StorageManager.MESSAGES_CENSORED);
        }
        if (act.runsCommands()) {
            // The placeholder map is built only when commands will actually run.
            commandRunner.run(act.commands(), placeholders(player, result));
        }
        if (act.notifyModerators()) {
            notifier.alert(player.getName(), result);
        }
        if (act.sendWebhook()) {
            webhook.send(player.getName(), result);
        }
        if (act.logToFile()) {
            fileLog.append(logLine(player, result, act));
        }
        if (act.warnPlayer()) {
            messages.send(player, "notify.player-warned");
        }

        // A review takes precedence: when both createReview and escalate are set, only the review
        // is opened. Escalation also requires escalationEnabled.
        if (reviewRequested) {
            reviews.createReview(player, result);
        } else if (act.escalate() && escalationEnabled) {
            escalation.escalate(player.getUniqueId(), player.getName());
        }

        return new ActionDecision(delete, censored);
    }

    private void recordHistory(Player player, DetectionResult result, RuleActions act, long now) {
        Detection primary = result.primary();
        // An empty token list becomes an empty string.
        String matchedCsv = String.join(",", result.matchedTokens());
        DetectionRecord record = DetectionRecord.create(
                player.getUniqueId(),
                player.getName(),
                primary != null ? primary.source().name() : "UNKNOWN",
                result.categorySummary(),
                primary != null ? primary.score() : 0.0,
                result.originalMessage(),
                matchedCsv,
                act.summary(),
                now);
        storage.recordDetection(record);
    }

    private String censor(DetectionResult result, ActionsConfig cfg) {
        String original = result.originalMessage();
        String replacement = cfg.censorReplacement();

        // Example: "you idiot idiot" with tokens ["idiot"] and replacement "***" gives "you ***
        // ***". String.replace is literal and case-sensitive and replaces every occurrence, and
        // the tokens are applied in list order.
        if (cfg.censorMaskMatchedOnly() && !result.matchedTokens().isEmpty()) {
            String out = original;
            for (String token : result.matchedTokens()) {
                // Empty tokens are skipped because replace("") would insert the replacement
                // between every character.
                if (token != null && !token.isEmpty()) {
                    out = out.replace(token, replacement);
                }
            }
            return out;
        }
        // Used when mask-matched-only is off, or when it is on but no tokens matched; the whole
        // message becomes the replacement.
        return replacement;
    }

    private Map<String, String> placeholders(Player player, DetectionResult result) {
        Detection primary = result.primary();
        Map<String, String> map = new HashMap<>();
        map.put("player", player.getName());
        map.put("uuid", player.getUniqueId().toString());
        map.put("category", result.categorySummary());
        // These keys are the placeholder names available to command templates; a missing primary
        // detection gives "0%".
        map.put("score", primary != null ? primary.scorePercent() : "0%");
        map.put("matched", String.join(",", result.matchedTokens()));
        map.put("message", result.originalMessage());
        return map;
    }

    private String logLine(Player player, DetectionResult result, RuleActions act) {
        Detection primary = result.primary();
        // The matched list is printed via List.toString, for example "matched=[a, b]", and the
        // message is wrapped in double quotes after Text.strip.
        return player.getName() + " (" + player.getUniqueId() + ")"
                + " [" + result.categorySummary() + "]"
                + " score=" + (primary != null ? primary.scorePercent() : "0%")
                + " actions=" + act.summary()
                + " matched=" + result.matchedTokens()
                + " message=\"" + Text.strip(result.originalMessage()) + "\"";
    }
}
