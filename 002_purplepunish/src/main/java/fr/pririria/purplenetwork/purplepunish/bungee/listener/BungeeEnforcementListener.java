package fr.pririria.purplenetwork.purplepunish.bungee.listener;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.util.MuteCommandFilter;

import java.util.Optional;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Enforces bans/mutes on the proxy for the whole network.
 *
 * <ul>
 *   <li>Bans are checked on login so banned players cannot join any backend server.</li>
 *   <li>Mutes intercept chat commands AND chat messages on the proxy.</li>
 * </ul>
 */
public final class BungeeEnforcementListener implements Listener {

    private final PurplePunishCore core;

    public BungeeEnforcementListener(PurplePunishCore core) {
        this.core = core;
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        // Turning this off skips both the IP and the UUID ban checks.
        if (!core.config().getBoolean("behavior.enforce-ban-on-join", true)) return;
        PendingConnection connection = event.getConnection();

        // IP bans are skipped for Bedrock players unless the Geyser settings
        // allow IP bans for them.
        boolean bedrock = core.geyser().isBedrock(connection.getUniqueId());
        // The IP check runs before the UUID check. Connections without a resolvable address skip
        // only this step.
        if ((!bedrock || core.geyser().allowIpBanForBedrock())
                && connection.getAddress() != null && connection.getAddress().getAddress() != null) {
            Optional<Punishment> ipBan = core.punishments().getActiveIpBan(
                    connection.getAddress().getAddress().getHostAddress());
            if (ipBan.isPresent()) {
                String layout = core.geyser().adaptFor(connection.getUniqueId(),
                        core.punishments().renderLayout(ipBan.get()));
                // Cancelling with a reason disconnects the player with the rendered layout.
                // fromLegacyText keeps legacy colour codes.
                event.setCancelled(true);
                event.setCancelReason(TextComponent.fromLegacyText(layout));
                // Return so the player sees only the IP-ban layout, even if a UUID ban also
                // exists.
                return;
            }
        }

        // Without a UUID we cannot ban-check; skip.
        if (connection.getUniqueId() == null) return;

        Optional<Punishment> ban = core.punishments().getActive(
                PunishmentType.BAN, connection.getUniqueId());
        if (ban.isPresent()) {
            String layout = core.geyser().adaptFor(connection.getUniqueId(),
                    core.punishments().renderLayout(ban.get()));
            event.setCancelled(true);
            event.setCancelReason(TextComponent.fromLegacyText(layout));
        }
    }

    @EventHandler
    public void onPostLogin(PostLoginEvent event) {
        // Records the player's name and address for lookups.
        core.lookup().remember(event.getPlayer().getUniqueId(),
                event.getPlayer().getName(),
                event.getPlayer().getAddress() == null ? null
                        : event.getPlayer().getAddress().getAddress().getHostAddress());
    }

    @EventHandler
    public void onChat(ChatEvent event) {
        // Leave alone chat that another listener already cancelled.
        if (event.isCancelled()) return;
        if (!(event.getSender() instanceof ProxiedPlayer player)) return;

        // Bungee fires ChatEvent for both regular messages and commands; we
        // differentiate so each can have its own flag in config.
        boolean command = event.isCommand();
        String messageKey;
        if (command) {
            // Only commands matched by the mute filter are checked. Other commands pass even for
            // muted players, and no mute lookup is made.
            if (!MuteCommandFilter.isBlocked(core.config(), event.getMessage())) return;
            messageKey = "mute.command-denied";
        } else {
            if (!core.config().getBoolean("behavior.enforce-mute-on-chat", true)) return;
            messageKey = "mute.chat-denied";
        }

        // The lookup happens only after the config checks, so disabled checks cost nothing.
        Optional<Punishment> mute = core.punishments().getActive(
                PunishmentType.MUTE, player.getUniqueId());
        if (mute.isPresent()) {
            event.setCancelled(true);
            String message = core.messages().formatWithPrefix(
                    core.messages().raw(messageKey),
                    core.messages().punishmentPlaceholders(mute.get()));
            // Each line of a multi-line message is sent as its own chat message.
            for (String line : core.geyser().adaptFor(player.getUniqueId(), message).split("\n")) {
                player.sendMessage(TextComponent.fromLegacyText(line));
            }
        }
    }
}
