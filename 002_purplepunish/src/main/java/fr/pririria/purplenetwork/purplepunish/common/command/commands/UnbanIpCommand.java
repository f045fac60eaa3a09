/*
 * Lifts an active IP ban. execute turns the argument into a normalised IP through resolveIpTarget
 * and maps that IP to the UUID under which IP punishments are stored. It checks for an active
 * BANIP there, revokes it for the sender and reports the result to the sender and to staff.
 * tabComplete suggests banned targets, online player names and those players' normalised IPs.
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

public final class UnbanIpCommand extends AbstractCommand {

    public UnbanIpCommand(PurplePunishCore core) {
        super(core, "unbanip", "purplepunish.unbanip", "Remove an active IP ban", List.of("pardonip", "unban-ip"));
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unbanip.usage"), Map.of()));
            return;
        }
        final String targetArg = args[0];
        core.platform().runAsync(() -> {
            Optional<String> normalizedIp = core.punishments().resolveIpTarget(targetArg);
            // An argument that cannot be resolved to an IP reuses the banip.not-found message
            // rather than an unbanip one.
            if (normalizedIp.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("banip.not-found"), Map.of("TARGET", targetArg)));
                return;
            }
            UUID target = core.punishments().ipPunishmentUuid(normalizedIp.get());
            Optional<Punishment> active = core.punishments().getActive(PunishmentType.BANIP, target);
            if (active.isEmpty()) {
                // Here TARGET is the normalised IP rather than the raw argument.
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unbanip.not-found"), Map.of("TARGET", normalizedIp.get())));
                return;
            }
            // Console senders revoke with a null UUID and the console display name from the
            // messages.
            UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
            String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();
            boolean ok = core.punishments().revoke(PunishmentType.BANIP, target, operatorUuid, operatorName);
            if (!ok) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.unknown-error"), Map.of()));
                return;
            }
            // revoke reports success only as a boolean, so the punishment read earlier is given
            // the revoker before it is formatted and broadcast.
            Punishment p = active.get();
            p.setRevokerUuid(operatorUuid);
            p.setRevokerName(operatorName);
            sender.sendMessage(core.punishments().formatRevokeFeedback(p, "unbanip"));
            core.punishments().broadcastRevokeToStaff(p, "unbanip");
        });
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length != 1) return List.of();
        String partial = args[0].toLowerCase();
        Set<String> suggestions = new LinkedHashSet<>();
        suggestions.addAll(core.punishments().activeTargetNames(PunishmentType.BANIP));
        core.platform().getOnlinePlayers().forEach(player -> {
            suggestions.add(player.getName());
            // Each online player adds both their name and their address; addresses that
            // normalizeIp rejects are skipped through ifPresent.
            core.punishments().normalizeIp(player.getIpAddress()).ifPresent(suggestions::add);
        });
        // Matching is case-insensitive on the lowercased prefix, nulls are dropped, and results
        // come back in natural sorted order.
        return suggestions.stream()
                .filter(s -> s != null && s.toLowerCase().startsWith(partial))
                .sorted()
                .collect(Collectors.toList());
    }
}
