/*
 * Sends one page of pre-built entries to a sender: header lines from a locale list, the page's
 * slice of entries, a navigation row and a footer. The requested page is clamped into range and
 * added to the header placeholders together with the last page and the entry count. The navigation
 * row turns the %page% token of the page command into clickable previous and next links, or into
 * disabled labels at either end.
 */
package fr.pririria.purplenetwork.purpletravel.ui;

import fr.pririria.purplenetwork.purpletravel.config.Locales;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

import org.bukkit.command.CommandSender;

/**
 * Renders paginated chat lists: header, one line per entry and a navigation row.
 * Entries are pre-built Components.
 */
public final class ChatList {
    private ChatList() {
    }

    public static void send(Locales locales, CommandSender viewer, String headerKey, Map<String, String> headerPh,
                            List<Component> entries, int page, String pageCommand) {
        int perPage = locales.perPage();
        // At least one page exists, so an empty list shows page 1 of 1; 23 entries at 10 per page
        // give ceil(2.3) = 3.
        int lastPage = Math.max(1, (int) Math.ceil(entries.size() / (double) perPage));
        // Out-of-range requests are clamped: 0 or less becomes 1, and 9 becomes 3 when the last
        // page is 3.
        int current = Math.min(Math.max(1, page), lastPage);
        // The caller's map is written to, so it must be mutable and ends up holding these three
        // keys.
        headerPh.put("PAGE", String.valueOf(current));
        headerPh.put("LASTPAGE", String.valueOf(lastPage));
        headerPh.put("COUNT", String.valueOf(entries.size()));

        for (Component line : locales.getList(headerKey, headerPh)) viewer.sendMessage(line);

        // For page 3 of 23 entries at 10 per page, from is 20 and to is min(23, 30) = 23, so three
        // entries are sent.
        int from = (current - 1) * perPage;
        int to = Math.min(entries.size(), from + perPage);
        for (int i = from; i < to; i++) viewer.sendMessage(entries.get(i));

        viewer.sendMessage(navigation(locales, current, lastPage, pageCommand));
        viewer.sendMessage(locales.getNoPrefix("pagination.footer"));
    }

    private static Component navigation(Locales locales, int page, int lastPage, String pageCommand) {
        Component previous;
        // On the first page the previous control is a disabled label with no click action; the
        // next control mirrors this on the last page.
        if (page > 1) {
            previous = locales.getNoPrefix("pagination.previous")
                    .hoverEvent(HoverEvent.showText(locales.getNoPrefix("pagination.previous-hover")))
                    .clickEvent(ClickEvent.runCommand(pageCommand.replace("%page%", String.valueOf(page - 1))));
        } else {
            previous = locales.getNoPrefix("pagination.previous-disabled");
        }
        Component next;
        if (page < lastPage) {
            next = locales.getNoPrefix("pagination.next")
                    .hoverEvent(HoverEvent.showText(locales.getNoPrefix("pagination.next-hover")))
                    .clickEvent(ClickEvent.runCommand(pageCommand.replace("%page%", String.valueOf(page + 1))));
        } else {
            next = locales.getNoPrefix("pagination.next-disabled");
        }
        return previous
                .append(locales.getNoPrefix("pagination.indicator", "PAGE", String.valueOf(page),
                        "LASTPAGE", String.valueOf(lastPage)))
                .append(next);
    }
}
