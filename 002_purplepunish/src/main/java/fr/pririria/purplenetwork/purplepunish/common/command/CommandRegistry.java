/*
 * Builds the complete list of command objects a platform adapter registers. Every command is
 * constructed against the same core instance, so they all share its services for punishments,
 * messages, lookups and platform access. The list holds the punishment-issuing commands first,
 * then their revocations, history, three active-punishment lists, the check command and the
 * plugin's own command.
 */
package fr.pririria.purplenetwork.purplepunish.common.command;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.BanCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.BanIpCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.BanlistCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.CheckCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.HistoryCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.KickCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.MuteCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.PurplePunishCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.UnbanCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.UnbanIpCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.UnmuteCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.UnwarnCommand;
import fr.pririria.purplenetwork.purplepunish.common.command.commands.WarnCommand;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles the full command set.
 */
public final class CommandRegistry {

    private CommandRegistry() {}

    /**
     * Returns a new ArrayList on each call, so a caller may reorder or trim its copy without
     * affecting any other caller, and each call also creates fresh command instances.
     */
    public static List<PunishCommand> buildAll(PurplePunishCore core) {
        List<PunishCommand> commands = new ArrayList<>();
        commands.add(new BanCommand(core));
        commands.add(new BanIpCommand(core));
        commands.add(new MuteCommand(core));
        commands.add(new WarnCommand(core));
        commands.add(new KickCommand(core));
        commands.add(new UnbanCommand(core));
        commands.add(new UnbanIpCommand(core));
        commands.add(new UnmuteCommand(core));
        commands.add(new UnwarnCommand(core));
        commands.add(new HistoryCommand(core));
        // One BanlistCommand class serves three commands; each factory fixes the punishment type,
        // command name, permission and message-key prefix, giving the separate banlist, baniplist
        // and mutelist entries.
        commands.add(BanlistCommand.bans(core));
        commands.add(BanlistCommand.ipBans(core));
        commands.add(BanlistCommand.mutes(core));
        commands.add(new CheckCommand(core));
        commands.add(new PurplePunishCommand(core));
        return commands;
    }
}
