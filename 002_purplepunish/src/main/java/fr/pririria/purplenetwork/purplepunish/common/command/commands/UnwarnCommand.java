/*
 * Revokes one warning of a player, chosen by its numeric ID. The ID is parsed before any work is
 * handed to runAsync, so a malformed ID is reported at once. The name is then resolved and
 * revokeWarn is asked to lift that warning. On success the warning is re-read by ID to build the
 * sender feedback and the staff broadcast.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class UnwarnCommand extends AbstractCommand {

    public UnwarnCommand(PurplePunishCore core) {
        super(core, "unwarn", "purplepunish.unwarn", "Revoke a warning by ID", List.of());
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) return;
        // Both the player and the warning ID are required, as in "unwarn Steve 42".
        if (args.length < 2) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unwarn.usage"), Map.of()));
            return;
        }
        final String targetArg = args[0];
        final long warnId;
        try {
            // Long.parseLong rejects non-numeric text and values beyond the long range; both get
            // the not-a-number message echoing the raw ID.
            warnId = Long.parseLong(args[1]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unwarn.not-a-number"), Map.of("ID", args[1])));
            return;
        }
        core.platform().runAsync(() -> core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
            if (opt.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                return;
            }
            UUID uuid = opt.get();
            UUID operatorUuid = sender.isPlayer() ? sender.getUniqueId() : null;
            String operatorName = sender.isPlayer() ? sender.getName() : core.messages().consoleDisplay();
            boolean ok = core.punishments().revokeWarn(uuid, warnId, operatorUuid, operatorName);
            // A false result gets the not-found message with both TARGET and ID, so it covers
            // every case where revokeWarn declines.
            if (!ok) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("unwarn.not-found"), Map.of("TARGET", targetArg, "ID", String.valueOf(warnId))));
                return;
            }
            // The warning is re-read after revoking; if the repository returns nothing, the sender
            // receives no message and staff get no broadcast.
            Punishment p = core.repository().getById(warnId).orElse(null);
            if (p != null) {
                p.setRevokerUuid(operatorUuid);
                p.setRevokerName(operatorName);
                sender.sendMessage(core.punishments().formatRevokeFeedback(p, "unwarn"));
                core.punishments().broadcastRevokeToStaff(p, "unwarn");
            }
        }));
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            Set<String> names = new LinkedHashSet<>();
            // Only online player names are suggested, and only for the first argument; warning IDs
            // are never completed.
            core.platform().getOnlinePlayers().forEach(p -> names.add(p.getName()));
            return names.stream()
                    .filter(n -> n != null && n.toLowerCase().startsWith(partial))
                    .sorted()
                    .toList();
        }
        return List.of();
    }
}
