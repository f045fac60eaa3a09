package fr.pririria.purplenetwork.purplepunish.common.command;

import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.Collections;
import java.util.List;

/**
 * A single in-game command, expressed once and dispatched identically by every platform adapter.
 */
public interface PunishCommand {

    String getName();

    String getPermission();

    String getDescription();

    /** Alternative names the platform should expose (in addition to {@link #getName()}); empty by default. */
    default List<String> getAliases() {
        return Collections.emptyList();
    }

    /**
     * args holds only the arguments after the command name; PunishCommandBase reads args[0] as the
     * target.
     */
    void execute(Audience sender, String[] args);

    /**
     * By default no suggestions are offered.
     */
    default List<String> tabComplete(Audience sender, String[] args) {
        return Collections.emptyList();
    }
}
