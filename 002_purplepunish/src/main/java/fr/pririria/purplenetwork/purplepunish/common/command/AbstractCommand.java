package fr.pririria.purplenetwork.purplepunish.common.command;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Name, permission, description and aliases of a command, with the permission check and argument
 * joining its subclasses share.
 */
public abstract class AbstractCommand implements PunishCommand {

    protected final PurplePunishCore core;
    private final String name;
    private final String permission;
    private final String description;
    private final List<String> aliases;

    /** A null permission means anyone may run the command. */
    protected AbstractCommand(PurplePunishCore core, String name, String permission, String description, List<String> aliases) {
        this.core = core;
        this.name = name;
        this.permission = permission;
        this.description = description;
        this.aliases = aliases == null ? List.of() : List.copyOf(aliases);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPermission() {
        return permission;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public List<String> getAliases() {
        return aliases;
    }

    /** True when the sender may run this command; otherwise tells them so and returns false. */
    protected boolean checkPermission(Audience sender) {
        if (permission == null || sender.hasPermission(permission)) return true;
        sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.no-permission"), Map.of()));
        return false;
    }

    /** The arguments from index {@code from} on, joined by single spaces. */
    protected String joinArgs(String[] args, int from) {
        return String.join(" ", Arrays.copyOfRange(args, Math.min(from, args.length), args.length));
    }
}
