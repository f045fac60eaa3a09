package fr.pririria.purplenetwork.purpleAutoModeration.action;

import fr.pririria.purplenetwork.purpleAutoModeration.config.ActionsConfig;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.Detection;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.DetectionResult;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Sends a localized in-game warning to every online player holding the
 * configured moderator permission whenever a message is flagged.
 */
public final class ModeratorNotifier {

    private final Plugin plugin;
    private final Messages messages;
    private final StorageManager storage;
    private volatile String permission;

    public ModeratorNotifier(Plugin plugin, Messages messages, StorageManager storage,
                             ActionsConfig config) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
        this.permission = config.notifyPermission();
    }

    /** Applies a hot-reloaded notify-permission. */
    public void reconfigure(ActionsConfig config) {
        this.permission = config.notifyPermission();
    }

    /**
     * Broadcasts a flagged-message alert to authorized moderators as a framed
     * block of lines. A blank permission sends it to every online player.
     *
     * @param playerName the offending player's name
     * @param result     the flag result describing what was detected
     */
    public void alert(String playerName, DetectionResult result) {
        // Read once, so a reload during this call cannot change the permission halfway through the
        // loop.
        String perm = this.permission;

        // The lines are built on the calling thread before any scheduling, so a scheduled send
        // still uses the text and translations current at flag time.
        String[] lines = messages.framedLines(
                "notify.flagged",
                "player", playerName,
                "category", result.categorySummary(),
                "score", percent(result),
                "message", result.originalMessage()).toArray(new String[0]);

        // Sent on the main thread; scheduled there when called from another thread.
        Runnable task = () -> {
            int sent = 0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                // A null or blank permission sends the alert to every online player.
                if (perm == null || perm.isBlank() || p.hasPermission(perm)) {
                    p.sendMessage(lines);
                    sent++;
                }
            }
            // The stat counts recipients, not alerts: one alert seen by 3 moderators adds 3.
            if (sent > 0) {
                storage.incrementStat(StorageManager.NOTIFICATIONS_SENT, sent);
            }
        };
        // Off the main thread, the send is deferred to a scheduler tick, and the online players
        // and their permissions are checked at that later time.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    private static String percent(DetectionResult result) {
        Detection primary = result.primary();
        return primary == null ? "0%" : primary.scorePercent();
    }
}
