/*
 * Registers the banip command under permission purplepunish.banip with alias tempbanip; the BANIP
 * type routes it through the base class's address-resolution path.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommandBase;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.util.List;

public final class BanIpCommand extends PunishCommandBase {

    public BanIpCommand(PurplePunishCore core) {
        super(core, "banip", PunishmentType.BANIP, "purplepunish.banip", List.of("tempbanip"));
    }
}
