package fr.pririria.purplenetwork.purpleAutoModeration.action;

/**
 * The outcome of applying the resolved actions to a flagged message.
 *
 * @param delete          whether the original chat message should be cancelled
 * @param censoredMessage the message that should still be sent in place of the
 *                        original (when the {@code censor} action ran and the
 *                        message was not deleted); {@code null} otherwise
 */
public record ActionDecision(boolean delete, String censoredMessage) {

    /**
     * Records are immutable, so this one instance is shared by every unflagged message.
     */
    private static final ActionDecision NONE = new ActionDecision(false, null);

    /** @return a decision that leaves the chat message untouched */
    public static ActionDecision none() {
        return NONE;
    }

    /** @return whether a censored replacement message should be sent */
    public boolean hasCensor() {
        // This is never true together with delete, because ActionExecutor only censors messages it
        // is not deleting.
        return censoredMessage != null;
    }
}
