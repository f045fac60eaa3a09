package fr.pririria.purplenetwork.purpleAutoModeration.action;

import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.util.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Runs configured commands as the console. Callers may be on chat, HTTP or storage threads, so
 * the dispatch always happens on the main thread.
 */
public final class CommandRunner {

    private final Plugin plugin;
    private final StorageManager storage;

    public CommandRunner(Plugin plugin, StorageManager storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Fills {@code {key}} placeholders in each command and dispatches it. Each dispatched command
     * adds one to "commands-executed".
     */
    public void run(List<String> commands, Map<String, String> placeholders) {
        List<String> lines = new ArrayList<>();
        for (String command : commands) {
            lines.add(Text.fill(command, placeholders));
        }
        if (lines.isEmpty()) return;

        Runnable task = () -> {
            for (String line : lines) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), line);
                storage.incrementStat(StorageManager.COMMANDS_EXECUTED);
            }
        };
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
