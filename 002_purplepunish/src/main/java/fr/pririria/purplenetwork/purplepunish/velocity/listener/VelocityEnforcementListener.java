/*
 * Enforces bans and mutes on the proxy through four event handlers that share one core. Login
 * checks IP bans and then UUID bans. Post-login records the player's UUID, name and address in the
 * lookup store. Chat and configured commands are denied for muted players. Config switches can
 * turn off enforcement at join and in chat. Every text shown to a player first passes through the
 * Geyser adapter and is then parsed from legacy section-sign formatting into Adventure components.
 */
package fr.pririria.purplenetwork.purplepunish.velocity.listener;

import com.velocitypowered.api.event.PostOrder;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.proxy.Player;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.util.MuteCommandFilter;

import java.util.Optional;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/**
 * Enforcement + bookkeeping for the proxy side. Denies joins for banned
 * players/IPs at {@link LoginEvent} and blocks chat and commands for muted players.
 */
public final class VelocityEnforcementListener {

    /**
     * Parses strings that use the § colour-code character into Adventure components.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private final PurplePunishCore core;

    public VelocityEnforcementListener(PurplePunishCore core) {
        this.core = core;
    }

    /**
     * EARLY order sets the deny result before listeners at normal order handle the login.
     */
    @Subscribe(order = PostOrder.EARLY)
    public void onLogin(LoginEvent event) {
        if (!core.config().getBoolean("behavior.enforce-ban-on-join", true)) {
            return;
        }
        Player player = event.getPlayer();

        boolean bedrock = core.geyser().isBedrock(player.getUniqueId());
        // Bedrock players skip the IP ban check unless Geyser support allows IP bans for them;
        // other players are always checked.
        if (!bedrock || core.geyser().allowIpBanForBedrock()) {
            Optional<Punishment> ipBan = core.punishments().getActiveIpBan(player.getRemoteAddress().getAddress().getHostAddress());
            if (ipBan.isPresent()) {
                String layout = core.geyser().adaptFor(player.getUniqueId(), core.punishments().renderLayout(ipBan.get()));
                event.setResult(ResultedEvent.ComponentResult.denied(LEGACY.deserialize(layout)));
                // Returning here keeps the IP ban's message, so a player with both an IP ban and a
                // UUID ban sees the IP ban layout.
                return;
            }
        }

        Optional<Punishment> ban = core.punishments().getActive(PunishmentType.BAN, player.getUniqueId());
        if (ban.isPresent()) {
            String layout = core.geyser().adaptFor(player.getUniqueId(), core.punishments().renderLayout(ban.get()));
            event.setResult(ResultedEvent.ComponentResult.denied(LEGACY.deserialize(layout)));
        }
    }

    @Subscribe
    public void onPostLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        // PostLoginEvent comes only after a successful login, so players denied in onLogin are not
        // recorded.
        core.lookup().remember(player.getUniqueId(), player.getUsername(), player.getRemoteAddress().getAddress().getHostAddress());
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (!core.config().getBoolean("behavior.enforce-mute-on-chat", true)) {
            return;
        }
        // Chat text starting with a slash is left alone by the mute check.
        if (event.getMessage().startsWith("/")) {
            return;
        }
        Player player = event.getPlayer();
        Optional<Punishment> mute = core.punishments().getActive(PunishmentType.MUTE, player.getUniqueId());
        if (mute.isPresent()) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String msg = core.messages().formatWithPrefix(core.messages().raw("mute.chat-denied"), core.messages().punishmentPlaceholders(mute.get()));
            // Each newline-separated line of the adapted message is parsed and sent as its own
            // component.
            for (String line : core.geyser().adaptFor(player.getUniqueId(), msg).split("\n")) {
                player.sendMessage(LEGACY.deserialize(line));
            }
        }
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        // Only players are checked; the console and other sources are never blocked.
        if (!(event.getCommandSource() instanceof Player player)) {
            return;
        }
        // The filter runs before the mute lookup, so commands it does not block never trigger a
        // punishment query.
        if (!MuteCommandFilter.isBlocked(core.config(), event.getCommand())) {
            return;
        }
        Optional<Punishment> mute = core.punishments().getActive(PunishmentType.MUTE, player.getUniqueId());
        if (mute.isPresent()) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String msg = core.messages().formatWithPrefix(core.messages().raw("mute.command-denied"), core.messages().punishmentPlaceholders(mute.get()));
            for (String line : core.geyser().adaptFor(player.getUniqueId(), msg).split("\n")) {
                player.sendMessage(LEGACY.deserialize(line));
            }
        }
    }
}
