/*
 * Reports a target's current punishments to the sender. An argument that normalizes as an IP is
 * checked only for an active IP ban. Any other argument is resolved to a UUID and checked for an
 * active ban and mute, plus an IP ban on the player's current address when they are online. One
 * message is sent for each punishment found, or a single "clean" message when none is found.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class CheckCommand extends AbstractCommand {

    public CheckCommand(PurplePunishCore core) {
        super(core, "check", "purplepunish.check", "Check a player's current punishments", List.of("punishcheck"));
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) {
            return;
        }
        if (args.length < 1) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.usage"), Map.of()));
            return;
        }
        String targetArg = args[0];

        // Lookups and repository reads run off the calling thread, and replies are sent from that
        // async work.
        core.platform().runAsync(() -> {
            // An IP literal checks its own active IP ban only.
            Optional<String> literalIp = core.punishments().normalizeIp(targetArg);
            // The IP test runs first, so an argument that normalizes as an address is never looked
            // up as a player name.
            if (literalIp.isPresent()) {
                sendIpStatus(sender, literalIp.get(), targetArg);
                return;
            }
            // The lookup resolves names that have no UUID to an empty Optional, and the sender
            // then gets the player-not-found message.
            core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
                if (opt.isEmpty()) {
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                    return;
                }
                UUID uuid = opt.get();
                Optional<Punishment> ban = core.punishments().getActive(PunishmentType.BAN, uuid);
                Optional<Punishment> mute = core.punishments().getActive(PunishmentType.MUTE, uuid);
                // The player's current address is only checked when the target happens to be online.
                Optional<Punishment> ipBan = core.platform().getOnlinePlayer(uuid)
                        .flatMap(player -> core.punishments().getActiveIpBan(player.getIpAddress()));

                // Tracks whether any status line was sent, so "check.clean" appears only when all
                // three checks come up empty.
                boolean any = false;
                if (ban.isPresent()) {
                    // The placeholders are copied into a HashMap so that TARGET can be added;
                    // TARGET keeps the name exactly as typed.
                    Map<String, String> map = new HashMap<>(core.messages().punishmentPlaceholders(ban.get()));
                    map.put("TARGET", targetArg);
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.banned"), map));
                    any = true;
                }
                if (mute.isPresent()) {
                    Map<String, String> map = new HashMap<>(core.messages().punishmentPlaceholders(mute.get()));
                    map.put("TARGET", targetArg);
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.muted"), map));
                    any = true;
                }
                if (ipBan.isPresent()) {
                    Map<String, String> map = new HashMap<>(core.messages().punishmentPlaceholders(ipBan.get()));
                    map.put("TARGET", targetArg);
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.ip-banned"), map));
                    any = true;
                }
                if (!any) {
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.clean"), Map.of("TARGET", targetArg)));
                }
            });
        });
    }

    /**
     * An IP-ban hit shows the normalized IP as TARGET, while the clean message echoes the argument
     * as the sender typed it.
     */
    private void sendIpStatus(Audience sender, String ip, String targetArg) {
        Optional<Punishment> ipBan = core.punishments().getActiveIpBan(ip);
        if (ipBan.isPresent()) {
            Map<String, String> map = new HashMap<>(core.messages().punishmentPlaceholders(ipBan.get()));
            map.put("TARGET", ip);
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.ip-banned"), map));
        } else {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("check.clean"), Map.of("TARGET", targetArg)));
        }
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        // Only the first argument is completed, with online names filtered by a case-insensitive
        // prefix and sorted; IP addresses are not suggested.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return core.platform().getOnlinePlayers().stream()
                    .map(Audience::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
