/*
 * Blocks chat spam per player before the moderation listener runs, using the last accepted message
 * and its time. Checks run in order: a cooldown since that message, a similarity test against it
 * while inside the duplicate window, then a run of repeated characters. The first hit cancels the
 * message and sends the matching anti-spam notice. Only messages that pass every check update the
 * stored state, which is dropped when the player quits or the cache is cleared.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.listener;

import fr.pririria.purplenetwork.purpleAutoModeration.PurpleAutoModeration;
import fr.pririria.purplenetwork.purpleAutoModeration.config.SpamConfig;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class SpamListener implements Listener {

    private final PurpleAutoModeration plugin;
    /**
     * Keyed by player UUID and written from async chat threads, hence a concurrent map.
     */
    private final Map<UUID, PlayerChatState> states = new ConcurrentHashMap<>();

    public SpamListener(PurpleAutoModeration plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        SpamConfig cfg = plugin.config().spam();
        if (cfg == null || !cfg.enabled()) return;

        Player player = event.getPlayer();
        // Le plugin-wide permission ET le bypass-spam permission contournent.
        if (player.hasPermission(ChatListener.BYPASS_PERMISSION)) return;
        if (player.hasPermission(cfg.bypassPermission())) return;

        long now = System.currentTimeMillis();
        String message = event.getMessage();
        if (message == null || message.isBlank()) return;

        UUID uuid = player.getUniqueId();
        PlayerChatState state = states.get(uuid);
        // A player's first message has no state, so only the flood check applies to it.
        if (state != null) {
            long elapsed = now - state.lastMessageTime;
            // 1. Anti-flood temporel
            if (elapsed < cfg.cooldownMs()) {
                // Rejected messages leave the state untouched, so the cooldown keeps counting from
                // the last accepted message.
                event.setCancelled(true);
                plugin.messages().send(player, "anti-spam.cooldown");
                return;
            }
            // 2. Anti-duplicate similarité
            if (cfg.blockedSimilarity() > 0.0) {
                // Similarity only matters within the reset window; after it, repeating the same
                // text is allowed.
                if (elapsed < cfg.duplicateResetMs()) {
                    double similarity = getSimilarity(state.lastMessage, message);
                    if (similarity >= cfg.blockedSimilarity()) {
                        event.setCancelled(true);
                        plugin.messages().send(player, "anti-spam.duplicate");
                        return;
                    }
                }
            }
        }

        // 3. Anti-flood de caractères répétitifs
        if (cfg.maxRepeatedChars() > 0 && hasCharacterFlooding(message, cfg.maxRepeatedChars())) {
            event.setCancelled(true);
            plugin.messages().send(player, "anti-spam.flood");
            return;
        }

        // Maj de l'état pour N'IMPORTE QUEL chat validé
        states.put(uuid, new PlayerChatState(now, message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    public void clearCache() {
        states.clear();
    }

    private double getSimilarity(String s1, String s2) {
        if (s1 == null || s2 == null) return 0.0;
        
        // Case and whitespace runs are normalised first, so "Hi  There" equals "hi there" and
        // scores 1.0.
        String norm1 = s1.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        String norm2 = s2.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        
        if (norm1.equals(norm2)) return 1.0;
        
        int len1 = norm1.length();
        int len2 = norm2.length();
        if (len1 == 0 || len2 == 0) return 0.0;

        // Levenshtein distance on a single rolling row
        int[] dp = new int[len2 + 1];
        // dp holds the previous row of the edit-distance table, starting with the cost of
        // inserting j characters.
        for (int j = 0; j <= len2; j++) dp[j] = j;

        for (int i = 1; i <= len1; i++) {
            int prev = i;
            for (int j = 1; j <= len2; j++) {
                int val;
                if (norm1.charAt(i - 1) == norm2.charAt(j - 1)) {
                    val = dp[j - 1];
                } else {
                    val = Math.min(Math.min(dp[j - 1] + 1, dp[j] + 1), prev + 1);
                }
                // prev is the current row's value for j-1; it is written into dp[j-1] only after
                // dp[j-1] was used as the diagonal.
                dp[j - 1] = prev;
                prev = val;
            }
            dp[len2] = prev;
        }

        int maxLen = Math.max(len1, len2);
        // Distance is turned into a score from 0 to 1, e.g. hello vs hallo has distance 1 and
        // gives (5 - 1) / 5 = 0.8.
        return (double) (maxLen - dp[len2]) / maxLen;
    }

    private boolean hasCharacterFlooding(String msg, int maxRepeated) {
        // A message no longer than the limit cannot contain a longer run, e.g. with limit 3, aaa
        // passes and aaaa is caught once the run reaches 4.
        if (msg == null || msg.length() <= maxRepeated) return false;
        int count = 1;
        for (int i = 1; i < msg.length(); i++) {
            if (msg.charAt(i) == msg.charAt(i - 1)) {
                count++;
                if (count > maxRepeated) return true;
            } else {
                count = 1;
            }
        }
        return false;
    }

    private static class PlayerChatState {
        private final long lastMessageTime;
        private final String lastMessage;

        public PlayerChatState(long lastMessageTime, String lastMessage) {
            this.lastMessageTime = lastMessageTime;
            this.lastMessage = lastMessage;
        }
    }
}
