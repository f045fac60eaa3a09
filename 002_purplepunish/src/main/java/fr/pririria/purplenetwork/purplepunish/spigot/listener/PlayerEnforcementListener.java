/*
 * Enforces bans when a player connects and mutes on chat and commands, reading active punishments
 * from the core and adapting each message for the player's client through its Geyser support. At
 * pre-login an IP ban is checked first and a UUID ban only when none is found; joining players are
 * recorded in the lookup with their UUID, name and IP. The chat and command handlers cancel the
 * event only when an active mute exists. Chat and ban checks each depend on a config flag, while
 * the command check depends on MuteCommandFilter.
 */
package fr.pririria.purplenetwork.purplepunish.spigot.listener;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.util.MuteCommandFilter;

import java.util.Optional;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Spigot-side enforcement for bans and mutes.
 */
public final class PlayerEnforcementListener implements Listener {
   private final PurplePunishCore core;

   public PlayerEnforcementListener(PurplePunishCore core) {
      this.core = core;
   }

   /**
    * Runs on the asynchronous pre-login event, before the player joins, so a disallow here rejects
    * the connection with the rendered ban layout.
    */
   @EventHandler(priority = EventPriority.HIGH)
   public void onPreLogin(AsyncPlayerPreLoginEvent event) {
      if (this.core.config().getBoolean("behavior.enforce-ban-on-join", true)) {
         boolean bedrock = this.core.geyser().isBedrock(event.getUniqueId());
         Optional<Punishment> ipBan;
         // Bedrock players skip the IP-ban lookup unless the Geyser settings allow it, in which
         // case only their UUID ban can block them.
         if (bedrock && !this.core.geyser().allowIpBanForBedrock()) {
            ipBan = Optional.empty();
         } else {
            ipBan = this.core.punishments().getActiveIpBan(event.getAddress().getHostAddress());
         }

         // An IP ban takes precedence, and its layout is the one shown; the UUID ban is looked up
         // only when no IP ban matched.
         if (ipBan.isPresent()) {
            String layout = this.core.punishments().renderLayout(ipBan.get());
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, this.core.geyser().adaptFor(event.getUniqueId(), layout));
         } else {
            Optional<Punishment> ban = this.core.punishments().getActive(PunishmentType.BAN, event.getUniqueId());
            if (ban.isPresent()) {
               String layout = this.core.punishments().renderLayout(ban.get());
               event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, this.core.geyser().adaptFor(event.getUniqueId(), layout));
            }
         }
      }
   }

   @EventHandler
   public void onJoin(PlayerJoinEvent event) {
      // When the player's address is unavailable, null is passed as the IP.
      this.core.lookup().remember(event.getPlayer().getUniqueId(), event.getPlayer().getName(), event.getPlayer().getAddress() == null ? null : event.getPlayer().getAddress().getAddress().getHostAddress());
   }

   /**
    * Because ignoreCancelled is set, chat that another handler has already cancelled is skipped.
    */
   @EventHandler(
      priority = EventPriority.HIGH,
      ignoreCancelled = true
   )
   public void onChat(AsyncPlayerChatEvent event) {
      if (this.core.config().getBoolean("behavior.enforce-mute-on-chat", true)) {
         Optional<Punishment> mute = this.core.punishments().getActive(PunishmentType.MUTE, event.getPlayer().getUniqueId());
         if (mute.isPresent()) {
            event.setCancelled(true);
            String msg = this.core.messages().formatWithPrefix(this.core.messages().raw("mute.chat-denied"), this.core.messages().punishmentPlaceholders(mute.get()));
            event.getPlayer().sendMessage(this.core.geyser().adaptFor(event.getPlayer().getUniqueId(), msg));
         }

      }
   }

   @EventHandler(
      priority = EventPriority.HIGH,
      ignoreCancelled = true
   )
   public void onCommand(PlayerCommandPreprocessEvent event) {
      String message = event.getMessage();
      // The command filter is checked first, so commands it does not block never trigger a mute
      // lookup.
      if (MuteCommandFilter.isBlocked(this.core.config(), message)) {
         Optional<Punishment> mute = this.core.punishments().getActive(PunishmentType.MUTE, event.getPlayer().getUniqueId());
         if (mute.isPresent()) {
            event.setCancelled(true);
            String msg = this.core.messages().formatWithPrefix(this.core.messages().raw("mute.command-denied"), this.core.messages().punishmentPlaceholders(mute.get()));
            event.getPlayer().sendMessage(this.core.geyser().adaptFor(event.getPlayer().getUniqueId(), msg));
         }

      }
   }
}
