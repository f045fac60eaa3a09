/*
 * Registers the ban command under permission purplepunish.ban with alias tempban; all parsing,
 * checks and recording come from PunishCommandBase driven by BAN.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommandBase;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.util.List;

public final class BanCommand extends PunishCommandBase {

    public BanCommand(PurplePunishCore core) {
        super(core, "ban", PunishmentType.BAN, "purplepunish.ban", List.of("tempban"));
    }
}
