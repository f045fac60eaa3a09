/*
 * Declares the mute command, also reachable as tempmute, tied to punishment type MUTE and
 * permission purplepunish.mute; PunishCommandBase supplies all behaviour.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.PunishCommandBase;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;

import java.util.List;

public final class MuteCommand extends PunishCommandBase {

    public MuteCommand(PurplePunishCore core) {
        super(core, "mute", PunishmentType.MUTE, "purplepunish.mute", List.of("tempmute"));
    }
}
