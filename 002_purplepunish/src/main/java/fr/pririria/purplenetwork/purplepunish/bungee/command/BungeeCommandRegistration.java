/*
 * Bridges platform-neutral PunishCommand handlers into BungeeCord. registerAll reads the command
 * mode from the core config, wraps each handler in a nested Command subclass under a possibly
 * prefixed name and aliases, and registers it with the proxy plugin manager. The wrapper passes
 * sender and arguments straight to the handler, wrapping the sender in a fresh BungeeAudience and
 * padding empty tab-completion arguments.
 */
package fr.pririria.purplenetwork.purplepunish.bungee.command;

import fr.pririria.purplenetwork.purplepunish.bungee.platform.BungeeAudience;
import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommand;

import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.TabExecutor;

/**
 * Registers BungeeCord commands at runtime.
 *
 * <p>With {@code proxy.command-mode = base}, each {@link PunishCommand} maps to
 * a single command like {@code /ban}; with {@code prefix}, names and aliases
 * are prefixed with {@code proxy.command-prefix}.</p>
 */
public final class BungeeCommandRegistration {

    private final Plugin plugin;
    private final PurplePunishCore core;

    public BungeeCommandRegistration(Plugin plugin, PurplePunishCore core) {
        this.plugin = plugin;
        this.core = core;
    }

    public void registerAll(List<PunishCommand> commands) {
        // Lower-casing makes the mode case-insensitive, and any value other than "prefix" acts as
        // base with an empty prefix. For example, with mode "Prefix" and prefix "p", command "ban"
        // registers as "pban" and an alias "b" as "pb".
        String mode = core.config().getString("proxy.command-mode", "base").toLowerCase();
        String prefix = "prefix".equals(mode) ? core.config().getString("proxy.command-prefix", "p") : "";

        for (PunishCommand cmd : commands) {
            String baseName = cmd.getName();
            String registeredName = prefix + baseName;
            String[] aliases = cmd.getAliases().stream().map(a -> prefix + a).toArray(String[]::new);

            BungeeCommand wrapper = new BungeeCommand(registeredName, cmd.getPermission(), aliases, cmd);
            ProxyServer.getInstance().getPluginManager().registerCommand(plugin, wrapper);
        }
    }

    /** @return the args, or a single empty argument when none are given. */
    private static String[] normalizeArgs(String[] args) {
        // A call with no arguments becomes [""], so tabComplete always gets at least one element,
        // which stands for an empty first word.
        return args.length == 0 ? new String[] { "" } : args;
    }

    private static final class BungeeCommand extends Command implements TabExecutor {

        private final PunishCommand handler;

        BungeeCommand(String name, String permission, String[] aliases, PunishCommand handler) {
            // The permission is handed to Bungee's Command, which the proxy checks against the
            // sender.
            super(name, permission, aliases);
            this.handler = handler;
        }

        @Override
        public void execute(CommandSender sender, String[] args) {
            handler.execute(new BungeeAudience(sender), args);
        }

        @Override
        public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
            return handler.tabComplete(new BungeeAudience(sender), normalizeArgs(args));
        }
    }
}
