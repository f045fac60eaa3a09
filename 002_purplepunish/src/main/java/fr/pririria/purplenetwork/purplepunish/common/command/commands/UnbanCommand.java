/*
 * Lifts a player's active ban. execute checks permission and usage, then resolves the name to a
 * UUID inside runAsync work. It looks up the active BAN, revokes it on behalf of the sender and
 * reports the result to the sender and to staff. Each step that fails stops the chain with its own
 * message. tabComplete mixes currently banned names with online players.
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

public final class UnbanCommand extends AbstractCommand {

    public UnbanCommand(PurplePunishCore core) {
        super(core, "unban", "purplepunish.unban", "Remove a player's active ban", List.of("pardon"));
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unban.usage"), Map.of()));
            return;
        }
        final String targetArg = args[0];
        core.platform().runAsync(() -> core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
            if (opt.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                return;
            }
            UUID uuid = opt.get();
            // The active punishment is read before revoking so that, after a successful revoke,
            // the same object can carry the revoker into the feedback and the broadcast.
            Optional<Punishment> active = core.punishments().getActive(PunishmentType.BAN, uuid);
            if (active.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unban.not-found"), Map.of("TARGET", targetArg)));
                return;
            }
            // Console senders are recorded with a null UUID and the configured console display
            // name.
            UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
            String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();
            boolean ok = core.punishments().revoke(PunishmentType.BAN, uuid, operatorUuid, operatorName);
            if (!ok) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.unknown-error"), Map.of()));
                return;
            }
            Punishment p = active.get();
            // Sets the revoker on the object read before revoking, so both formatted messages show
            // who lifted the ban.
            p.setRevokerUuid(operatorUuid);
            p.setRevokerName(operatorName);
            sender.sendMessage(core.punishments().formatRevokeFeedback(p, "unban"));
            core.punishments().broadcastRevokeToStaff(p, "unban");
        }));
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            // A LinkedHashSet drops duplicates when a banned player is also online; the order is
            // settled later by sorted, and null names are filtered out before matching.
            Set<String> names = new LinkedHashSet<>();
            names.addAll(core.punishments().activeTargetNames(PunishmentType.BAN));
            core.platform().getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names.stream()
                    .filter(n -> n != null && n.toLowerCase().startsWith(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
