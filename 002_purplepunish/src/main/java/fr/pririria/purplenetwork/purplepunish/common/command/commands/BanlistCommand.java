/*
 * Shows one page of active punishments of a single type. The static factories pin the command
 * name, permission, type and message-key prefix for bans, IP bans and mutes. Execute parses the
 * page number, then fetches the page, the total count and the messages off the calling thread.
 */
package fr.pririria.purplenetwork.purplepunish.common.command.commands;

import fr.pririria.purplenetwork.purplepunish.common.PurplePunishCore;
import fr.pririria.purplenetwork.purplepunish.common.command.AbstractCommand;
import fr.pririria.purplenetwork.purplepunish.common.model.Punishment;
import fr.pririria.purplenetwork.purplepunish.common.model.PunishmentType;
import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class BanlistCommand extends AbstractCommand {

    private final PunishmentType type;
    /**
     * Prefix for every message lookup, so "banlist" reads keys such as "banlist.header" and
     * "banlist.entry".
     */
    private final String key;

    public BanlistCommand(PurplePunishCore core, String name, String permission, PunishmentType type, String key) {
        super(core, name, permission, "List active " + type.name().toLowerCase() + "s", List.of());
        this.type = type;
        this.key = key;
    }

    public static BanlistCommand bans(PurplePunishCore core) {
        return new BanlistCommand(core, "banlist", "purplepunish.banlist", PunishmentType.BAN, "banlist");
    }

    public static BanlistCommand ipBans(PurplePunishCore core) {
        return new BanlistCommand(core, "baniplist", "purplepunish.baniplist", PunishmentType.BANIP, "baniplist");
    }

    public static BanlistCommand mutes(PurplePunishCore core) {
        return new BanlistCommand(core, "mutelist", "purplepunish.mutelist", PunishmentType.MUTE, "mutelist");
    }

    @Override
    public void execute(Audience sender, String[] args) {
        if (!checkPermission(sender)) {
            return;
        }

        int page = 1;
        // A non-numeric page argument is ignored and the page stays 1; zero or negative numbers
        // are raised to 1.
        if (args.length >= 1) {
            try {
                page = Math.max(1, Integer.parseInt(args[0]));
            } catch (NumberFormatException ignored) {
            }
        }
        final int perPage = 10;
        final int finalPage = page;

        core.platform().runAsync(() -> {
            // The service takes a zero-based page index, so page 1 is requested as index 0.
            List<Punishment> list = core.punishments().activeByType(type, finalPage - 1, perPage);
            // An empty result covers both having no active punishments and asking for a page past
            // the last one.
            if (list.isEmpty()) {
                sender.sendMessage(core.messages().formatWithPrefix(core.messages().raw(key + ".no-pages"), Map.of()));
                return;
            }
            // LASTPAGE is the count divided by page size, rounded up, with a minimum of 1; for
            // example, 23 active entries give (23 + 9) / 10 = 3.
            Map<String, String> base = Map.of("PAGE", String.valueOf(finalPage), "LASTPAGE",
                    String.valueOf(Math.max(1, (core.repository().countActiveByType(type) + perPage - 1) / perPage)));
            // The header is a list of lines, each formatted with PAGE and LASTPAGE; the footer
            // below uses the same values.
            sender.sendMessages(core.messages().getList(key + ".header").stream()
                    .map(line -> core.messages().format(line, base))
                    .collect(Collectors.toList()));
            String tpl = core.messages().raw(key + ".entry");
            for (Punishment p : list) {
                sender.sendMessage(core.messages().format(tpl, core.messages().punishmentPlaceholders(p)));
            }
            sender.sendMessage(core.messages().format(core.messages().raw(key + ".footer"), base));
        });
    }
}
