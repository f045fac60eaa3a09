/*
 * Declares the warn command for punishment type WARN under permission purplepunish.warn with no
 * aliases, leaving all parsing and execution to PunishCommandBase.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommandBase;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.util.List;

public final class WarnCommand extends PunishCommandBase {

    public WarnCommand(PurplePunishCore core) {
        super(core, "warn", PunishmentType.WARN, "purplepunish.warn", List.of());
    }
}
