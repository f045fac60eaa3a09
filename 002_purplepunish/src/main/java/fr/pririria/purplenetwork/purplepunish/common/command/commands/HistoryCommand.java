/*
 * Shows a paged list of past punishments for a player name or an IP address. execute checks the
 * input and reads the page size. It then resolves the target inside work handed to runAsync,
 * either straight from an IP literal or through the name lookup. Both routes end in sendHistory,
 * which fetches one page and renders a header, the entries and a footer from message templates.
 * tabComplete offers online player names for the first argument.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;
import fr.pririria.purplenetwork.purplepunish.common.platform.OnlinePlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public final class HistoryCommand extends AbstractCommand {

    public HistoryCommand(PurplePunishCore core) {
        super(core, "history", "purplepunish.history", "View punishment history", List.of("punishhistory"));
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) return;
        if (args.length < 1) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("history.usage"), Map.of()));
            return;
        }
        final String targetArg = args[0];
        // Page is one-based and optional: a missing, non-numeric or below-one second argument
        // yields 1, so "history Steve -3" shows page 1.
        final int page = parsePage(args, 1);
        // Page size comes from the history.per-page message entry when it is all digits, such as
        // "15"; any other value, such as "ten", falls back to 10.
        final int perPage = core.messages().raw("history.per-page").matches("\\d+")
                ? Integer.parseInt(core.messages().raw("history.per-page")) : 10;
        core.platform().runAsync(() -> {
            // An IP literal is looked up directly under its IP punishment UUID
            Optional<String> literalIp = core.punishments().normalizeIp(targetArg);
            if (literalIp.isPresent()) {
                UUID uuid = core.punishments().ipPunishmentUuid(literalIp.get());
                sendHistory(sender, targetArg, page, perPage, uuid, literalIp.get());
                return;
            }
            core.lookup().lookupUuid(targetArg).thenAccept(opt -> {
                if (opt.isEmpty()) {
                    sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("common.not-found.player"), Map.of("TARGET", targetArg)));
                    return;
                }
                UUID uuid = opt.get();
                // Prefers the stored name for display; if the name lookup yields nothing, the
                // argument as typed is shown instead.
                String targetName = core.lookup().lookupName(uuid).join().orElse(targetArg);
                sendHistory(sender, targetArg, page, perPage, uuid, targetName);
            });
        });
    }

    private void sendHistory(Audience sender, String targetArg, int page, int perPage, UUID uuid, String targetName) {
        // The history page index is zero-based, so user page 2 with 10 per page asks for index 1.
        List<Punishment> history = core.punishments().history(uuid, page - 1, perPage);
        // A page past the end comes back empty and gets the no-pages message, which names the
        // argument as typed rather than the resolved name.
        if (history.isEmpty()) {
            sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw("history.no-pages"), Map.of("TARGET", targetArg)));
            return;
        }
        Map<String, String> base = Map.of(
                "TARGET", targetName,
                "PAGE", String.valueOf(page),
                "LASTPAGE", String.valueOf(Math.max(1, (core.repository().countHistory(uuid) + perPage - 1) / perPage))
        );
        sender.sendMessages(core.messages().getList("history.header").stream()
                .map(line -> core.messages().format(line, base))
                .collect(Collectors.toList()));
        String entryTemplate = core.messages().raw("history.entry");
        for (Punishment p : history) {
            // Copied into a HashMap because entries are overwritten next; TARGET and PAGE replace
            // any values the punishment placeholders supplied.
            Map<String, String> map = new HashMap<>(core.messages().punishmentPlaceholders(p));
            map.put("TARGET", targetName);
            map.put("PAGE", String.valueOf(page));
            sender.sendMessage(core.messages().format(entryTemplate, map));
        }
        sender.sendMessage(core.messages().format(core.messages().raw("history.footer"), base));
    }

    private int parsePage(String[] args, int index) {
        if (args.length <= index) return 1;
        try {
            return Math.max(1, Integer.parseInt(args[index]));
        } catch (NumberFormatException ex) {
            return 1;
        }
    }

    @Override
    public List<String> tabComplete(Audience sender, String[] args) {
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            return core.platform().getOnlinePlayers().stream()
                    .map(OnlinePlayer::getName)
                    .filter(n -> n.toLowerCase().startsWith(partial))
                    .sorted()
                    .collect(Collectors.toList());
        }
        return List.of();
    }
}
