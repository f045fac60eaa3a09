// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

import java.util.Objects;

/** Fired when a player sends a chat message; a denied result drops it. */
public final class PlayerChatEvent implements ResultedEvent<PlayerChatEvent.ChatResult> {

    private final Player player;
    private final String message;
    private ChatResult result = ChatResult.allowed();

    public PlayerChatEvent(Player player, String message) {
        this.player = Objects.requireNonNull(player, "player");
        this.message = Objects.requireNonNull(message, "message");
    }

    public Player getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public ChatResult getResult() {
        return result;
    }

    @Override
    public void setResult(ChatResult result) {
        this.result = Objects.requireNonNull(result, "result");
    }

    /** Whether the message goes on to the server. */
    public static final class ChatResult implements ResultedEvent.Result {
        /**
         * Only allowed and denied exist here; Velocity's ChatResult can also replace the message
         * text before it goes on.
         */
        private static final ChatResult ALLOWED = new ChatResult(true);
        private static final ChatResult DENIED = new ChatResult(false);

        private final boolean allowed;

        private ChatResult(boolean allowed) {
            this.allowed = allowed;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public static ChatResult allowed() {
            return ALLOWED;
        }

        public static ChatResult denied() {
            return DENIED;
        }
    }
}
