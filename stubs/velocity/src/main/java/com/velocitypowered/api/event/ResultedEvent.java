// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.event;

import java.util.Objects;
import java.util.Optional;

import net.kyori.adventure.text.Component;

/** An event whose result decides what the proxy does next. */
public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    interface Result {
        boolean isAllowed();
    }

    /** Allowed, or denied with a reason shown to the player. */
    final class ComponentResult implements Result {
        private static final ComponentResult ALLOWED = new ComponentResult(true, null);

        private final boolean allowed;
        private final Component reason;

        private ComponentResult(boolean allowed, Component reason) {
            this.allowed = allowed;
            this.reason = reason;
        }

        @Override
        public boolean isAllowed() {
            return allowed;
        }

        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }

        public static ComponentResult allowed() {
            return ALLOWED;
        }

        public static ComponentResult denied(Component reason) {
            return new ComponentResult(false, Objects.requireNonNull(reason, "reason"));
        }

        @Override
        public String toString() {
            return allowed ? "allowed" : "denied";
        }
    }
}
