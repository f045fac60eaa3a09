/*
 * Lifts a player's active mute. After the permission and usage checks, work given to runAsync
 * resolves the name to a UUID, fetches the active MUTE and revokes it in the sender's name. It
 * then sends feedback to the sender and a broadcast to staff. An unknown player, no active mute or
 * a failed revoke each end with their own message. tabComplete draws on muted names and online
 * players.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public final class UnmuteCommand extends AbstractCommand {

    public UnmuteCommand(PurplePunishCore core) {
        super(core, "unmute", "purplepunish.unmute", "Remove a player's active mute", List.of());
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unmute.usage"), Map.of()));
            return;
        }
        final String targetArg = args[0];
        // The argument as typed fills every TARGET placeholder of this flow, not the stored player
        // name.
        core.platform().runAsync(() -> core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
            if (opt.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                return;
            }
            UUID uuid = opt.get();
            // Fetched before revoke because the revoke call returns only success or failure, while
            // the feedback needs the punishment itself.
            Optional<Punishment> active = core.punishments().getActive(PunishmentType.MUTE, uuid);
            if (active.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unmute.not-found"), Map.of("TARGET", targetArg)));
                return;
            }
            // A player operator is recorded by UUID and name; the console gets a null UUID and the
            // console display name.
            UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
            String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();
            boolean ok = core.punishments().revoke(PunishmentType.MUTE, uuid, operatorUuid, operatorName);
            if (!ok) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.unknown-error"), Map.of()));
                return;
            }
            Punishment p = active.get();
            // Revoker fields are set on the object read before revoking, so formatRevokeFeedback
            // and broadcastRevokeToStaff can name who lifted the mute.
            p.setRevokerUuid(operatorUuid);
            p.setRevokerName(operatorName);
            sender.sendMessage(core.punishments().formatRevokeFeedback(p, "unmute"));
            core.punishments().broadcastRevokeToStaff(p, "unmute");
        }));
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // Muted names go into the set first and online names are merged in without duplicates;
            // nulls are filtered out before the prefix match.
            Set<String> names = new LinkedHashSet<>();
            names.addAll(core.punishments().activeTargetNames(PunishmentType.MUTE));
            core.platform().getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names.stream()
                    .filter(n -> n != null && n.toLowerCase().startsWith(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
