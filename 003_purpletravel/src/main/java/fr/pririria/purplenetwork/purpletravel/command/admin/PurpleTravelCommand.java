/*
 * Dispatches the first argument of the admin command to a handler: help and about answer anyone
 * who passed the base command permission, and the rest go through admin(), which checks the admin
 * permission first. Database work for status, dump and whole-player deletion is passed to
 * plugin.supplyAsync, and replies come back through the main executor or runSync. The import and
 * per-player tools chain on futures from the importer and the user and home services. Import and
 * whole-player delete need a trailing confirm argument; without it they reply with a clickable
 * button that reruns the command with confirm appended.
 */
package fr.pririria.purplenetwork.purpletravel.command.admin;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.ui.Buttons;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

/**
 * The admin {@code /purpletravel} command: reload, status, dump, import and
 * player tooling. All sub-commands except help and about are gated on
 * {@code purpletravel.admin}.
 */
public class PurpleTravelCommand extends PTCommand {

    /**
     * Second permission layer: the base command permission given to super only lets a sender reach
     * run, and this one guards every sub-command routed through admin().
     */
    private static final String ADMIN_PERMISSION = "purpletravel.admin";

    /**
     * playerOnly is false, so the console can run every sub-command here.
     */
    public PurpleTravelCommand(PurpleTravel plugin) {
        super(plugin, "purpletravel", "purpletravel.command.purpletravel", false);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        // No argument and any unknown word both fall back to the help lines; matching is
        // case-insensitive, so RELOAD works like reload.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "help" -> sendLines(sender, "admin.help");
            case "about" -> {
                // The about lines get the running plugin version as the VERSION placeholder.
                for (Component line : locales().getList("admin.about",
                        "VERSION", plugin.getPluginMeta().getVersion())) {
                    sender.sendMessage(line);
                }
            }
            case "reload" -> admin(sender, () -> reload(sender));
            case "status" -> admin(sender, () -> status(sender));
            case "dump" -> admin(sender, () -> dump(sender));
            case "import" -> admin(sender, () -> importData(sender, args));
            case "delete" -> admin(sender, () -> delete(sender, args));
            case "homeslots" -> admin(sender, () -> homeSlots(sender, args));
            default -> sendLines(sender, "admin.help");
        }
    }

    /**
     * Keeps the permission check and its refusal message in one place; the action runs
     * synchronously on the caller's thread.
     */
    private void admin(CommandSender sender, Runnable action) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(locales().get("common.no-permission"));
            return;
        }
        action.run();
    }

    private void sendLines(CommandSender sender, String key) {
        for (Component line : locales().getList(key)) {
            sender.sendMessage(line);
        }
    }

    /**
     * A failing reload is logged with its message only and reported to the sender here, so it
     * never reaches the generic error guard in PTCommand.execute.
     */
    private void reload(CommandSender sender) {
        try {
            plugin.reload();
            sender.sendMessage(locales().get("common.reload-success"));
        } catch (Exception exception) {
            plugin.getLogger().severe("Reload failed: " + exception.getMessage());
            sender.sendMessage(locales().get("common.reload-failed"));
        }
    }

    private void status(CommandSender sender) {
        // The four database values are packed by position: 0 users, 1 homes, 2 warps, 3 ping cast
        // to int; the reply loop reads them back by those indices on the main executor.
        plugin.supplyAsync(() -> new int[]{
                plugin.getDatabase().countUsers(),
                plugin.getDatabase().countHomes(),
                plugin.getDatabase().countWarps(),
                (int) plugin.getDatabase().ping()
        }).thenAcceptAsync(counts -> {
            // Each placeholder name is followed by its value; the broker shows as a dash when
            // getBroker returns null.
            for (Component line : locales().getList("admin.status",
                    "DB", plugin.getDatabase().getType(),
                    "LATENCY", String.valueOf(counts[3]),
                    "USERS", String.valueOf(counts[0]),
                    "HOMES", String.valueOf(counts[1]),
                    "WARPS", String.valueOf(counts[2]),
                    "CROSS", plugin.isCrossServer() ? "on" : "off",
                    "SERVER", plugin.getServerName(),
                    "BROKER", plugin.getBroker() == null ? "-" : plugin.getBroker().getType())) {
                sender.sendMessage(line);
            }
        }, plugin.getMainExecutor());
    }

    private void dump(CommandSender sender) {
        plugin.supplyAsync(() -> {
            File folder = new File(plugin.getDataFolder(), "dumps");
            folder.mkdirs();
            // The name is timestamped to the second with the pattern yyyyMMdd-HHmmss, so two dumps
            // in the same second share one file and the later write replaces the earlier one.
            String name = "dump-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt";
            File file = new File(folder, name);

            StringBuilder out = new StringBuilder();
            out.append("PurpleTravel ").append(plugin.getPluginMeta().getVersion()).append('\n');
            out.append("Server: ").append(plugin.getServer().getVersion()).append('\n');
            out.append("Java: ").append(System.getProperty("java.version")).append('\n');
            out.append("Database: ").append(plugin.getDatabase().getType())
                    .append(" (ping ").append(plugin.getDatabase().ping()).append("ms)\n");
            out.append("Users: ").append(plugin.getDatabase().countUsers()).append('\n');
            out.append("Homes: ").append(plugin.getDatabase().countHomes()).append('\n');
            out.append("Warps: ").append(plugin.getDatabase().countWarps()).append('\n');
            out.append("Cross-server: ").append(plugin.isCrossServer())
                    .append(" | server=").append(plugin.getServerName())
                    .append(" | broker=").append(plugin.getBroker() == null ? "-" : plugin.getBroker().getType())
                    .append('\n');
            out.append("Hooks: luckperms=").append(plugin.getLuckPermsHook() != null)
                    .append(" vault=").append(plugin.getEconomyHook() != null).append('\n');
            out.append("\n---- config.yml (passwords redacted) ----\n");
            String config = plugin.getConfig().saveToString();
            // Multiline mode makes ^ and $ match per line, so any line whose key is password at
            // any indentation keeps the key and loses its value: "  password: abc" becomes "
            // password: '<redacted>'". Keys with other text before password are left as they are.
            config = config.replaceAll("(?m)^(\\s*password:).*$", "$1 '<redacted>'");
            out.append(config);

            // Files.write with no options creates or truncates the file and writes the text as
            // UTF-8 bytes; the returned relative path is what the success message shows.
            Files.write(file.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
            return "dumps/" + name;
        }).thenAcceptAsync(path -> sender.sendMessage(locales().get("admin.dump-success", "FILE", path)),
                plugin.getMainExecutor()).exceptionally(error -> {
            // Attached after the reply stage, so a failure while writing the dump or while sending
            // the reply both end here; the sender's message goes through runSync.
            plugin.getLogger().severe("Could not write the dump: " + error.getMessage());
            plugin.runSync(() -> sender.sendMessage(locales().get("common.unknown-error")));
            return null;
        });
    }

    private void importData(CommandSender sender, String[] args) {
        // huskhomes is the only accepted source, matched case-insensitively.
        if (args.length < 2 || !args[1].equalsIgnoreCase("huskhomes")) {
            sender.sendMessage(locales().get("admin.import.usage"));
            return;
        }
        // Refuses a second import while the importer reports one in progress.
        if (plugin.getImporter().isRunning()) {
            sender.sendMessage(locales().get("admin.import.running"));
            return;
        }
        // Without confirm, only the source type from config (default SQLITE, upper-cased) is
        // shown, with a button that reruns the command with confirm appended.
        boolean confirmed = args.length >= 3 && args[2].equalsIgnoreCase("confirm");
        if (!confirmed) {
            String type = plugin.getConfig().getString("import.huskhomes.type", "SQLITE").toUpperCase(Locale.ROOT);
            sender.sendMessage(locales().get("admin.import.confirm", "TYPE", type)
                    .append(Buttons.run(locales(), "confirm", "/purpletravel import huskhomes confirm")));
            return;
        }
        sender.sendMessage(locales().get("admin.import.started"));
        // whenComplete sees both outcomes, and the whole reply is moved into runSync; a null
        // result without an error is also treated as a failure and logged with ? as its message.
        plugin.getImporter().run().whenComplete((result, error) -> plugin.runSync(() -> {
            if (error != null || result == null) {
                plugin.getLogger().severe("HuskHomes import failed: "
                        + (error == null ? "?" : error.getMessage()));
                if (error != null) {
                    error.printStackTrace();
                }
                sender.sendMessage(locales().get("admin.import.failed"));
                return;
            }
            sender.sendMessage(locales().get("admin.import.success",
                    "USERS", String.valueOf(result.users()),
                    "HOMES", String.valueOf(result.homes()),
                    "WARPS", String.valueOf(result.warps()),
                    "COOLDOWNS", String.valueOf(result.cooldowns()),
                    "TIME", String.valueOf(result.seconds())));
        }));
    }

    /**
     * args[1] is the player name; a third argument other than confirm is taken as a home name, so
     * a home named confirm, in any case, cannot be deleted through this sub-command.
     */
    private void delete(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(locales().get("admin.delete.usage"));
            return;
        }
        String targetName = args[1];
        plugin.getUserService().findUser(targetName).thenAccept(found -> {
            if (found.isEmpty()) {
                sender.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
                return;
            }
            SavedUser user = found.get();

            // /purpletravel delete <player> <home>: delete one home
            if (args.length >= 3 && !args[2].equalsIgnoreCase("confirm")) {
                String homeName = args[2];
                plugin.getHomeService().getHome(user.getUuid(), homeName).thenAccept(home -> {
                    if (home.isEmpty()) {
                        sender.sendMessage(locales().get("home.not-found", "HOME", homeName));
                        return;
                    }
                    plugin.getHomeService().deleteHome(home.get()).thenAccept(done -> {
                        // The sender gets a reply only when deleteHome reports true; a false
                        // result sends nothing.
                        if (done) {
                            sender.sendMessage(locales().get("admin.delete.home-success",
                                    "TARGET", user.getUsername(), "HOME", home.get().getName()));
                        }
                    });
                });
                return;
            }

            // /purpletravel delete <player> [confirm]: wipe all of the player's data
            boolean confirmed = args.length >= 3 && args[2].equalsIgnoreCase("confirm");
            // The homes are fetched in both remaining cases; without confirm, their count is shown
            // with a button that reruns the command using the stored username rather than the
            // typed name.
            plugin.getHomeService().getHomes(user.getUuid()).thenAccept(homes -> {
                if (!confirmed) {
                    sender.sendMessage(locales().get("admin.delete.confirm-user",
                                    "TARGET", user.getUsername(), "COUNT", String.valueOf(homes.size()))
                            .append(Buttons.run(locales(), "confirm",
                                    "/purpletravel delete " + user.getUsername() + " confirm")));
                    return;
                }
                // The confirmed path wipes everything stored for the UUID through one database
                // call and replies on the main executor.
                plugin.supplyAsync(() -> {
                    plugin.getDatabase().deleteUserData(user.getUuid());
                    return true;
                }).thenAcceptAsync(done -> sender.sendMessage(locales().get("admin.delete.user-success",
                        "TARGET", user.getUsername())), plugin.getMainExecutor());
            });
        });
    }

    /**
     * Usage is homeslots <player> [set|add <amount>]; with fewer than four arguments it only
     * reports the current slot count, so homeslots <player> set without an amount shows the info
     * line.
     */
    private void homeSlots(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(locales().get("admin.homeslots.usage"));
            return;
        }
        String targetName = args[1];
        plugin.getUserService().findUser(targetName).thenAccept(found -> {
            if (found.isEmpty()) {
                sender.sendMessage(locales().get("common.player-not-found", "TARGET", targetName));
                return;
            }
            SavedUser user = found.get();

            if (args.length < 4) {
                sender.sendMessage(locales().get("admin.homeslots.info",
                        "TARGET", user.getUsername(), "SLOTS", String.valueOf(user.getHomeSlots())));
                return;
            }
            // The amount is parsed before the action word is checked, so a bad number is reported
            // even when the action is also unknown.
            int amount;
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(locales().get("common.invalid-number", "NUMBER", args[3]));
                return;
            }
            switch (args[2].toLowerCase(Locale.ROOT)) {
                case "set" -> {
                    // set clamps at zero: set -3 stores 0.
                    user.setHomeSlots(Math.max(0, amount));
                    // The return value of saveUser is not used, and the reply reads the
                    // already-updated in-memory value.
                    plugin.getUserService().saveUser(user);
                    sender.sendMessage(locales().get("admin.homeslots.set",
                            "TARGET", user.getUsername(), "SLOTS", String.valueOf(user.getHomeSlots())));
                }
                case "add" -> {
                    // add also clamps the sum at zero: 5 slots plus -8 gives max(0, -3) = 0, while
                    // the message still shows the amount -8.
                    user.setHomeSlots(Math.max(0, user.getHomeSlots() + amount));
                    plugin.getUserService().saveUser(user);
                    sender.sendMessage(locales().get("admin.homeslots.add",
                            "TARGET", user.getUsername(), "AMOUNT", String.valueOf(amount),
                            "SLOTS", String.valueOf(user.getHomeSlots())));
                }
                default -> sender.sendMessage(locales().get("admin.homeslots.usage"));
            }
        });
    }

    @Override
    protected List<String> complete(CommandSender sender, String[] args) {
        // Senders without the admin permission are offered only help and about at the first
        // position, and nothing after it.
        if (args.length == 1) {
            if (sender.hasPermission(ADMIN_PERMISSION)) {
                return filter(List.of("help", "about", "reload", "status", "dump",
                        "import", "delete", "homeslots"), args);
            }
            return filter(List.of("help", "about"), args);
        }
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("import")) {
            return filter(List.of("huskhomes"), args);
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("delete") || args[0].equalsIgnoreCase("homeslots"))) {
            // Player-name candidates come from the user service for both delete and homeslots;
            // home names and amounts get no suggestions.
            return filter(plugin.getUserService().tabCompleteNames(), args);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("homeslots")) {
            return filter(List.of("set", "add"), args);
        }
        return List.of();
    }
}
