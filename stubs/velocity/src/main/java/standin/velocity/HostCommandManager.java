// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Holds commands under each of their aliases (lower case) and runs them. */
final class HostCommandManager implements CommandManager {

    private final Map<String, Command> commands = Collections.synchronizedMap(new TreeMap<>());

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        List<String> aliases = new ArrayList<>(List.of(alias.toLowerCase(Locale.ROOT)));
        return new CommandMeta.Builder() {
            private Object plugin;

            @Override
            public CommandMeta.Builder aliases(String... more) {
                for (String a : more) {
                    aliases.add(a.toLowerCase(Locale.ROOT));
                }
                return this;
            }

            @Override
            public CommandMeta.Builder plugin(Object plugin) {
                this.plugin = plugin;
                return this;
            }

            @Override
            public CommandMeta build() {
                Collection<String> copy = List.copyOf(aliases);
                Object owner = plugin;
                return new CommandMeta() {
                    @Override
                    public Collection<String> getAliases() {
                        return copy;
                    }

                    @Override
                    public Object getPlugin() {
                        return owner;
                    }
                };
            }
        };
    }

    @Override
    public void register(CommandMeta meta, Command command) {
        for (String alias : meta.getAliases()) {
            commands.put(alias, command);
        }
    }

    /** Runs a command line (no slash); false when no command the source may use has that alias. */
    boolean execute(CommandSource source, String line) {
        String alias = line.split(" ", 2)[0].toLowerCase(Locale.ROOT);
        String[] args = arguments(line, false);
        SimpleCommand command = usable(source, alias, args);
        if (command == null) {
            return false;
        }
        command.execute(invocation(source, alias, args));
        return true;
    }

    /** Completions for a partly typed command line (no slash), as the client's tab key asks. */
    List<String> suggest(CommandSource source, String line) {
        int space = line.indexOf(' ');
        if (space < 0) {
            List<String> out = new ArrayList<>();
            for (String alias : List.copyOf(commands.keySet())) {
                if (alias.startsWith(line.toLowerCase(Locale.ROOT)) && usable(source, alias, new String[0]) != null) {
                    out.add(alias);
                }
            }
            return out;
        }
        String alias = line.substring(0, space).toLowerCase(Locale.ROOT);
        String[] args = arguments(line, true);
        SimpleCommand command = usable(source, alias, args);
        return command == null ? List.of() : command.suggest(invocation(source, alias, args));
    }

    private SimpleCommand usable(CommandSource source, String alias, String[] args) {
        Command command = commands.get(alias);
        // Only a SimpleCommand can run or complete here, so an alias registered with any other
        // Command, such as a RawCommand or BrigadierCommand, counts as unknown, whereas Velocity
        // runs those kinds too.
        if (command instanceof SimpleCommand simple && simple.hasPermission(invocation(source, alias, args))) {
            return simple;
        }
        return null;
    }

    private static String[] arguments(String line, boolean keepTrailing) {
        int space = line.indexOf(' ');
        if (space < 0) {
            return new String[0];
        }
        String rest = line.substring(space + 1);
        if (!keepTrailing) {
            rest = rest.strip();
            return rest.isEmpty() ? new String[0] : rest.split(" +");
        }
        return rest.split(" ", -1);
    }

    private static SimpleCommand.Invocation invocation(CommandSource source, String alias, String[] args) {
        return new SimpleCommand.Invocation() {
            @Override
            public String alias() {
                return alias;
            }

            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return args;
            }
        };
    }
}
