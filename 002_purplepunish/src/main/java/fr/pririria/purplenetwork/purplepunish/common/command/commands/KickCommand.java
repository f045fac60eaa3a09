/*
 * Declares the kick command with permission purplepunish.kick, no aliases and punishment type
 * KICK; all parsing and execution are inherited from PunishCommandBase.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommandBase;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.util.List;

public final class KickCommand extends PunishCommandBase {

    public KickCommand(PurplePunishCore core) {
        super(core, "kick", PunishmentType.KICK, "purplepunish.kick", List.of());
    }
}
