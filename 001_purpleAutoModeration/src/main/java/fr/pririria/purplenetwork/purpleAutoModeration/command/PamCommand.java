/*
 * Handles the /pam command and its tab completion, both limited to senders that hold the review
 * permission named in the current config. onCommand checks that permission and picks a subcommand
 * from the first argument, falling back to help. It then calls a private method that checks the
 * argument count. That method either answers at once or starts an asynchronous storage, review or
 * moderation call, and its reply goes through sync so messages are sent on the main thread. Player
 * names become UUIDs through playerId before any storage lookup, and timestamps are printed in the
 * server's default time zone.
 */
package fr.pririria.purplenetwork.purpleAutoModeration.command;

import fr.pririria.purplenetwork.purpleAutoModeration.PurpleAutoModeration;
import fr.pririria.purplenetwork.purpleAutoModeration.lang.Messages;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.Detection;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.DetectionResult;
import fr.pririria.purplenetwork.purpleAutoModeration.moderation.ModerationService;
import fr.pririria.purplenetwork.purpleAutoModeration.openai.OpenAIModerationClient;
import fr.pririria.purplenetwork.purpleAutoModeration.review.ReviewManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.StorageManager;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.DetectionRecord;
import fr.pririria.purplenetwork.purpleAutoModeration.storage.record.ReviewRecord;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * The {@code /pam} command. Every subcommand needs the review permission
 * ({@code review-system.permission}), so the moderators who get the review buttons can use them.
 * Replies to storage and moderation results are sent on the main thread.
 */
public final class PamCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-argument completions, in this order. Prefix filtering keeps the order,
     * so "re" yields review, reload, reset. Each name also has a case in onCommand, except "help",
     * which is served by the default branch.
     */
    private static final List<String> SUBCOMMANDS = List.of(
            "help", "review", "reload", "stats", "history", "violations", "reset", "test", "status", "cache");
    /**
     * The pattern used by time() together with the system zone, so the same stored millisecond
     * value can print differently on servers in different zones.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * The number of history rows fetched when no count is given: "/pam history Steve" asks storage
     * for 10.
     */
    private static final int DEFAULT_HISTORY = 10;

    private final PurpleAutoModeration plugin;
    private final Messages messages;
    private final StorageManager storage;
    private final ModerationService moderation;
    private final OpenAIModerationClient openAi;
    private final ReviewManager reviews;

    public PamCommand(PurpleAutoModeration plugin, Messages messages, StorageManager storage,
                      ModerationService moderation, OpenAIModerationClient openAi, ReviewManager reviews) {
        this.plugin = plugin;
        this.messages = messages;
        this.storage = storage;
        this.moderation = moderation;
        this.openAi = openAi;
        this.reviews = reviews;
    }

    /**
     * The permission name is read from the current config on each call, so a reload that changes
     * review-system.permission affects both commands and completions.
     */
    private boolean allowed(CommandSender sender) {
        return sender.hasPermission(plugin.config().review().permission());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A refused sender gets a message, and true is returned so the server does not also print
        // the command's usage line.
        if (!allowed(sender)) {
            messages.send(sender, "command.no-permission");
            return true;
        }
        // No arguments falls to help, and an unknown first word also reaches the default branch
        // and prints help.
        String sub = args.length == 0 ? "help" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "review" -> review(sender, args);
            // plugin.reload() runs right here, and its boolean result picks the success or the
            // failure message.
            case "reload" -> messages.send(sender, plugin.reload() ? "command.reload-success" : "command.reload-failed");
            case "stats" -> stats(sender);
            case "history" -> history(sender, args);
            case "violations" -> violations(sender, args);
            case "reset" -> reset(sender, args);
            case "test" -> test(sender, args);
            case "status" -> messages.send(sender, "command.status",
                    "storage", storage.activeType(),
                    "openai", openAi.isConfigured(),
                    "cache", openAi.cacheSize(),
                    "language", messages.language());
            case "cache" -> {
                // Only exactly two words, with "clear" in any case, clear the cache. The size is
                // read before clearing so the reply reports how many entries were dropped, for
                // example 0 when OpenAI is off.
                if (args.length == 2 && args[1].equalsIgnoreCase("clear")) {
                    int size = openAi.cacheSize();
                    openAi.clearCache();
                    messages.send(sender, "command.cache-cleared", "count", size);
                } else {
                    usage(sender, "/pam cache clear");
                }
            }
            default -> messages.sendFramed(sender, "command.help");
        }
        // The method always returns true, because every path, usage errors included, has already
        // replied on its own.
        return true;
    }

    private void review(CommandSender sender, String[] args) {
        // A missing action becomes an empty string, so the equals checks below fall through to the
        // usage message instead of indexing past the array.
        String action = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (action.equals("list")) {
            // The pending list arrives through a future. The whole reply runs inside sync, and the
            // header count equals the number of lines printed after it.
            reviews.pending().thenAccept(list -> sync(() -> {
                if (list.isEmpty()) {
                    messages.send(sender, "review.list-empty");
                    return;
                }
                messages.send(sender, "review.list-header", "count", list.size());
                for (ReviewRecord r : list) {
                    messages.send(sender, "review.list-line", "id", r.id(), "player", r.playerName(),
                            "category", r.category(), "message", r.message());
                }
            }));
            return;
        }
        // Both approve and punish need exactly three arguments. "/pam review approve 5" passes,
        // while a missing id or an extra trailing word prints usage.
        if (!(action.equals("approve") || action.equals("punish")) || args.length != 3) {
            usage(sender, "/pam review list|approve <id>|punish <id>");
            return;
        }
        long id;
        try {
            // A non-numeric id such as "abc" is echoed back in the reply and never reaches the
            // review manager.
            id = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            messages.send(sender, "command.invalid-id", "id", args[2]);
            return;
        }
        // Whether the review exists or is already resolved is decided by ReviewManager, not here.
        if (action.equals("approve")) {
            reviews.approve(id, sender);
        } else {
            reviews.punish(id, sender);
        }
    }

    private void stats(CommandSender sender) {
        // Stats are printed in the map's iteration order. An empty map gets its own message
        // instead of a bare header.
        storage.getStats().thenAccept(stats -> sync(() -> {
            if (stats.isEmpty()) {
                messages.send(sender, "command.stats-empty");
                return;
            }
            messages.send(sender, "command.stats-header");
            for (Map.Entry<String, Long> e : stats.entrySet()) {
                messages.send(sender, "command.stats-line", "key", e.getKey(), "value", e.getValue());
            }
        }));
    }

    private void history(CommandSender sender, String[] args) {
        // A count that is not a number is turned into -1 so that the single check below rejects it
        // along with zero, negatives and wrong argument counts. "history Steve 0" and "history
        // Steve x" both print usage, while "history Steve" uses 10.
        int limit = DEFAULT_HISTORY;
        try {
            if (args.length == 3) limit = Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            limit = -1;
        }
        if (args.length < 2 || args.length > 3 || limit < 1) {
            usage(sender, "/pam history <player> [count]");
            return;
        }
        String name = args[1];
        // The UUID is resolved on the calling thread. The typed name, not any stored name, is
        // echoed in the replies.
        storage.getHistory(playerId(name), limit).thenAccept(list -> sync(() -> {
            if (list.isEmpty()) {
                messages.send(sender, "command.history-empty", "player", name);
                return;
            }
            messages.send(sender, "command.history-header", "player", name, "count", list.size());
            // Each row shows its time through time(). The score is multiplied by 100, rounded and
            // suffixed with %, so a stored 0.876 prints as "88%".
            for (DetectionRecord r : list) {
                messages.send(sender, "command.history-line", "id", r.id(), "time", time(r.timestamp()),
                        "category", r.category(), "score", Math.round(r.score() * 100.0) + "%",
                        "actions", r.actions(), "message", r.message());
            }
        }));
    }

    private void violations(CommandSender sender, String[] args) {
        if (args.length != 2) {
            usage(sender, "/pam violations <player>");
            return;
        }
        String name = args[1];
        // A null record gets the "none" message, and any other record shows its count and the time
        // of the last violation.
        storage.getViolations(playerId(name)).thenAccept(record -> sync(() -> {
            if (record == null) {
                messages.send(sender, "command.violations-none", "player", name);
            } else {
                messages.send(sender, "command.violations", "player", name,
                        "count", record.count(), "last", time(record.lastViolation()));
            }
        }));
    }

    private void reset(CommandSender sender, String[] args) {
        if (args.length != 2) {
            usage(sender, "/pam reset <player>");
            return;
        }
        // The reset is started without waiting for its result, and the confirmation is sent
        // straight after the call.
        storage.resetViolations(playerId(args[1]));
        messages.send(sender, "command.reset", "player", args[1]);
    }

    /** Runs the detectors on the text and shows the verdict; no action is taken. */
    private void test(CommandSender sender, String[] args) {
        if (args.length < 2) {
            usage(sender, "/pam test <message>");
            return;
        }
        // Everything after "test" is joined with single spaces: args {"test","you","badword"}
        // analyze "you badword".
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // whenComplete is used instead of thenAccept so that a failed analysis still gets a reply.
        // An unflagged outcome whose OpenAI call errored is shown with the error message, not the
        // clean one.
        moderation.analyze(text).whenComplete((outcome, error) -> sync(() -> {
            if (error != null) {
                messages.send(sender, "command.test-error");
            } else if (outcome.flagged()) {
                DetectionResult result = outcome.result();
                Detection primary = result.primary();
                // The primary detection may be null, in which case "0%" is shown for the score.
                messages.send(sender, "command.test-flagged",
                        "category", result.categorySummary(),
                        "score", primary != null ? primary.scorePercent() : "0%",
                        "matched", String.join(",", result.matchedTokens()),
                        "actions", result.actions().summary());
            } else {
                messages.send(sender, outcome.openAiErrored() ? "command.test-error" : "command.test-clean");
            }
        }));
    }

    private void usage(CommandSender sender, String usage) {
        messages.send(sender, "command.usage", "usage", usage);
    }

    /**
     * An exact match with an online player is tried first. Otherwise the name-based
     * getOfflinePlayer(String), which is deprecated and therefore suppressed here, supplies the
     * UUID.
     */
    @SuppressWarnings("deprecation")
    private static UUID playerId(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.getUniqueId();
    }

    private static String time(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIME);
    }

    /**
     * Runs the task at once when already on the main thread, and otherwise schedules it through
     * the server scheduler. Future callbacks can arrive on either kind of thread.
     */
    private void sync(Runnable task) {
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        // A sender without the permission gets an empty list, so a non-op player sees no
        // completions at all.
        if (!allowed(sender)) return options;
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2) {
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "review" -> options.addAll(List.of("list", "approve", "punish"));
                case "cache" -> options.add("clear");
                // Player-name arguments complete only to online players, though playerId also
                // resolves names of offline players.
                case "history", "violations", "reset" -> {
                    for (Player p : Bukkit.getOnlinePlayers()) options.add(p.getName());
                }
                default -> { }
            }
        }
        // Filtering uses the last argument, ignoring case: args {"history","st"} keep "Steve".
        // With no arguments the empty prefix keeps everything.
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(o -> !o.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }
}
