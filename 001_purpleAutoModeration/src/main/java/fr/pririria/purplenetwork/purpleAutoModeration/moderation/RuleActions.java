package fr.pririria.purplenetwork.purpleAutoModeration.moderation;

import java.util.ArrayList;
import java.util.List;

/**
 * Set of actions a rule can ask the plugin to execute when it matches.
 * Boolean flags rather than a single enum because actions combine.
 *
 * <p>{@link #merge(RuleActions)} returns the union of two sets, with the
 * command lists concatenated.</p>
 */
public record RuleActions(
        boolean deleteMessage,
        boolean censorMessage,
        boolean notifyModerators,
        boolean createReview,
        boolean logToFile,
        boolean sendWebhook,
        boolean escalate,
        boolean warnPlayer,
        /**
         * Commands to run for this rule; {@link #runsCommands()} is true
         * when the list is not empty.
         */
        List<String> commands
) {

    /**
     * Identity for merge(): merging NONE into anything leaves it unchanged.
     */
    public static final RuleActions NONE = new RuleActions(false, false, false, false, false, false, false, false, List.of());

    public RuleActions {
        // Null becomes an empty list; the copy keeps later changes to the caller's list out of the
        // record.
        commands = commands == null ? List.of() : List.copyOf(commands);
    }

    public boolean runsCommands() {
        return !commands.isEmpty();
    }

    public boolean any() {
        return deleteMessage || censorMessage || notifyModerators
                || createReview || logToFile || sendWebhook || escalate || warnPlayer
                || runsCommands();
    }

    public RuleActions merge(RuleActions other) {
        // Nothing to add, so this is returned as is without copying.
        if (other == null || !other.any()) return this;
        // Commands are concatenated, not de-duplicated, so merging two rules with the same command
        // keeps both copies.
        List<String> all = new ArrayList<>(commands);
        all.addAll(other.commands);
        return new RuleActions(
                deleteMessage || other.deleteMessage,
                censorMessage || other.censorMessage,
                notifyModerators || other.notifyModerators,
                createReview || other.createReview,
                logToFile || other.logToFile,
                sendWebhook || other.sendWebhook,
                escalate || other.escalate,
                warnPlayer || other.warnPlayer,
                all
        );
    }

    public String summary() {
        // Capacity 9 covers the eight flags plus COMMANDS.
        List<String> parts = new ArrayList<>(9);
        if (deleteMessage) parts.add("DELETE");
        if (censorMessage) parts.add("CENSOR");
        if (notifyModerators) parts.add("NOTIFY");
        if (createReview) parts.add("REVIEW");
        if (logToFile) parts.add("LOG");
        if (sendWebhook) parts.add("WEBHOOK");
        if (escalate) parts.add("ESCALATE");
        if (warnPlayer) parts.add("WARN_PLAYER");
        if (runsCommands()) parts.add("COMMANDS");
        // Example: deleteMessage and warnPlayer set gives "DELETE,WARN_PLAYER".
        return parts.isEmpty() ? "NONE" : String.join(",", parts);
    }

}
