// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

/** Commands by label, alias and {@code fallback:label}; a label already taken keeps its command. */
final class StandInCommandMap implements CommandMap {
    /**
     * Starts empty, unlike SimpleCommandMap, which registers the server's built-in commands when
     * it is created.
     */
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        return register(command.getName(), fallbackPrefix, command);
    }

    @Override
    public synchronized boolean register(String label, String fallbackPrefix, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        fallbackPrefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim();
        boolean registered = add(label, fallbackPrefix, command, false);
        for (String alias : command.getAliases()) {
            add(alias.toLowerCase(Locale.ROOT).trim(), fallbackPrefix, command, true);
        }
        // Unlike Bukkit's SimpleCommandMap, aliases that could not be added stay in the command's
        // alias list, and command.register(this) is never called.
        if (!registered) {
            command.setLabel(fallbackPrefix + ":" + label);
        } else {
            command.setLabel(label);
        }
        return registered;
    }

    private boolean add(String label, String fallbackPrefix, Command command, boolean alias) {
        known.put(fallbackPrefix + ":" + label, command);
        if (known.containsKey(label) && (alias || known.get(label) != command)) {
            return false;
        }
        known.put(label, command);
        return true;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) throws CommandException {
        String[] parts = commandLine.split(" ");
        if (parts.length == 0) {
            return false;
        }
        String sentLabel = parts[0].toLowerCase(Locale.ROOT);
        Command target = getCommand(sentLabel);
        if (target == null) {
            return false;
        }
        try {
            target.execute(sender, sentLabel, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new CommandException("Unhandled exception executing '" + commandLine + "' in " + target, ex);
        }
        return true;
    }

    @Override
    public synchronized Command getCommand(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

}
