/*
 * Registers each platform-neutral PunishCommand with Velocity's command manager, optionally
 * renaming it and its aliases with a configured prefix. It then routes Velocity's execute, suggest
 * and permission calls back to the command, with the sender wrapped as a VelocityAudience.
 */
package fr.pririria.purplenetwork.purplepunish.velocity.command;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.ProxyServer;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommand;
import fr.pririria.purplenetwork.purplepunish.velocity.PurplePunishVelocity;
import fr.pririria.purplenetwork.purplepunish.velocity.platform.VelocityAudience;

import java.util.List;

/** Registers commands with Velocity's native command manager. */
public final class VelocityCommandRegistration {

    private final PurplePunishVelocity plugin;
    private final ProxyServer proxy;
    private final PurplePunishCore core;

    public VelocityCommandRegistration(PurplePunishVelocity plugin, ProxyServer proxy, PurplePunishCore core) {
        this.plugin = plugin;
        this.proxy = proxy;
        this.core = core;
    }

    private static String[] normalizeArgs(String[] args) {
        // Makes tab completion always receive at least one argument: with nothing typed after the
        // command, the handler gets [""], the empty word being completed.
        return args.length == 0 ? new String[]{""} : args;
    }

    public void registerAll(List<PunishCommand> commands) {
        // The mode is lowercased before the check, so "Prefix" also counts; any value other than
        // "prefix" leaves names unchanged.
        String mode = core.config().getString("proxy.command-mode", "base").toLowerCase();
        String prefix = "prefix".equals(mode) ? core.config().getString("proxy.command-prefix", "p") : "";
        CommandManager manager = proxy.getCommandManager();
        for (PunishCommand cmd : commands) {
            // With mode "prefix" and prefix "p", a command "ban" with alias "tempban" is
            // registered as "pban" with alias "ptempban".
            String name = prefix + cmd.getName();
            String[] aliases = cmd.getAliases().stream().map(a -> prefix + a).toArray(String[]::new);
            CommandMeta.Builder builder = manager.metaBuilder(name).plugin(plugin);
            for (String alias : aliases) {
                builder = builder.aliases(alias);
            }
            // The meta names the plugin instance as the command's owner.
            manager.register(builder.build(), new VelocitySimpleCommand(cmd));
        }
    }

    /** Bridges the platform-agnostic {@link PunishCommand} onto Velocity's SimpleCommand. */
    private final class VelocitySimpleCommand implements SimpleCommand {

        private final PunishCommand handler;

        VelocitySimpleCommand(PunishCommand handler) {
            this.handler = handler;
        }

        @Override
        public void execute(Invocation invocation) {
            // Raw arguments are passed through here; only suggest normalizes them.
            handler.execute(new VelocityAudience(invocation.source()), invocation.arguments());
        }

        @Override
        public List<String> suggest(Invocation invocation) {
            return handler.tabComplete(new VelocityAudience(invocation.source()), normalizeArgs(invocation.arguments()));
        }

        @Override
        public boolean hasPermission(Invocation invocation) {
            // A command that returns no permission can be used by every source.
            return handler.getPermission() == null || invocation.source().hasPermission(handler.getPermission());
        }
    }
}
