/*
 * Counts a player's violations through storage and runs the configured commands for the resulting
 * count. Each call to escalate takes a snapshot of the current config and asks storage to record a
 * violation inside a time window. It then hands the matching command list to the command runner,
 * with player, uuid and violations placeholders. The config can be swapped at runtime through
 * reconfigure.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.escalation;

import fr.pririria.purplenetwork.purpleAutoModeration.action.CommandRunner;
import fr.pririria.purplenetwork.purpleAutoModeration.config.EscalationConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class EscalationManager {

    private final StorageManager storage;
    private final CommandRunner commandRunner;
    private volatile EscalationConfig config;

    public EscalationManager(EscalationConfig config, StorageManager storage, CommandRunner commandRunner) {
        this.config = config;
        this.storage = storage;
        this.commandRunner = commandRunner;
    }

    public void reconfigure(EscalationConfig config) {
        this.config = config;
    }

    public boolean isEnabled() {
        return config.enabled();
    }

    public CompletableFuture<Integer> escalate(UUID playerId, String playerName) {

        // Read the volatile config once, so the enabled check, the window and the command lookup
        // in the callback all use the same snapshot even if reconfigure runs meanwhile.
        final EscalationConfig cfg = config;
        if (!cfg.enabled()) return CompletableFuture.completedFuture(0);

        long now = System.currentTimeMillis();
        // Minutes become milliseconds, e.g. 30 gives 1,800,000; zero or a negative setting passes
        // a window of 0.
        long window = cfg.resetAfterMinutes() <= 0 ? 0 : cfg.resetAfterMinutes() * 60_000L;

        return storage.recordViolation(playerId, playerName, now, window).thenApply(count -> {
            List<String> commands = cfg.commandsFor(count);
            if (!commands.isEmpty()) {
                commandRunner.run(commands, Map.of(
                        "player", playerName,
                        "uuid", playerId.toString(),
                        "violations", String.valueOf(count)
                ));
            }
            return count;
        });
    }
}
