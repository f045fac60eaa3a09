/*
 * Handles the plugin's root command, also reachable as pp, which either shows the help list or
 * reloads the core. The subcommand is matched case-insensitively, and anything that is not reload
 * ends in the help message list.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.List;
import java.util.Map;

public final class PurplePunishCommand extends AbstractCommand {

    public PurplePunishCommand(PurplePunishCore core) {
        super(core, "purplepunish", null, "Plugin help and admin commands", List.of("pp"));
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (args.length == 0) {
            sender.sendMessages(core.messages().getList("help"));
            return;
        }
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                // Reload checks purplepunish.admin here itself; no other branch of execute checks
                // any permission.
                if (!sender.hasPermission("purplepunish.admin")) {
                    sender.sendMessage(core.messages().formatWithPrefix(
                            core.messages().raw("common.no-permission"), Map.of()));
                    return;
                }
                try {
                    core.reload();
                    sender.sendMessage(core.messages().formatWithPrefix(
                            core.messages().raw("common.reload-success"), Map.of()));
                } catch (Exception ex) {
                    core.logger().warning("Reload failed: " + ex.getMessage());
                    sender.sendMessage(core.messages().formatWithPrefix(
                            core.messages().raw("common.reload-failed"), Map.of()));
                }
            }
            case "help" -> sender.sendMessages(core.messages().getList("help"));
            default -> sender.sendMessages(core.messages().getList("help"));
        }
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 1) {
            // Suggests whichever of help and reload starts with the lowercased first argument, so
            // "RE" gives reload.
            return List.of("help", "reload").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .toList();
        }
        return List.of();
    }
}
