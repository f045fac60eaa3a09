// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;
import org.bukkit.ChatColor;

/**
 * Renders messages as output lines: plain text without colour codes, one line per text line, and
 * after each line's text the click command and hover text of its parts as {@code {click action value}}
 * and {@code {hover text}}.
 */
final class Render {
    private final List<String> lines = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();
    private final StringBuilder events = new StringBuilder();

    private Render() {
    }

    static List<String> lines(String message) {
        List<String> result = new ArrayList<>();
        for (String line : message.split("\n", -1)) {
            result.add(ChatColor.stripColor(line));
        }
        return result;
    }

    static List<String> lines(Component component) {
        Render r = new Render();
        r.walk(component);
        return r.finish();
    }

    static List<String> lines(BaseComponent... components) {
        Render r = new Render();
        for (BaseComponent c : components) {
            r.walk(c);
        }
        return r.finish();
    }

    static String plain(Component component) {
        return String.join(" / ", lines(component));
    }

    private void walk(Component c) {
        ClickEvent click = c.clickEvent();
        if (click != null) {
            event("click " + click.action().name().toLowerCase(Locale.ROOT) + " " + click.value());
        }
        HoverEvent<?> hover = c.hoverEvent();
        if (hover != null && hover.value() instanceof Component shown) {
            event("hover " + plain(shown));
        }
        if (c instanceof TextComponent t) {
            append(t.content());
        } else {
            append(PlainTextComponentSerializer.plainText().serialize(c.children(List.of())));
        }
        for (Component child : c.children()) {
            walk(child);
        }
    }

    private void walk(BaseComponent c) {
        net.md_5.bungee.api.chat.ClickEvent click = c.getClickEvent();
        if (click != null) {
            event("click " + click.getAction().name().toLowerCase(Locale.ROOT) + " " + click.getValue());
        }
        net.md_5.bungee.api.chat.HoverEvent hover = c.getHoverEvent();
        if (hover != null) {
            List<String> shown = new ArrayList<>();
            for (Content content : hover.getContents()) {
                if (content instanceof Text t) {
                    Object value = t.getValue();
                    shown.add(value instanceof BaseComponent[] parts ? String.join(" / ", lines(parts)) : ChatColor.stripColor(String.valueOf(value)));
                }
            }
            event("hover " + String.join(" / ", shown));
        }
        if (c instanceof net.md_5.bungee.api.chat.TextComponent t) {
            append(t.getText());
        } else {
            BaseComponent copy = c.duplicate();
            copy.setExtra(new ArrayList<>());
            append(copy.toPlainText());
        }
        if (c.getExtra() != null) {
            for (BaseComponent child : c.getExtra()) {
                walk(child);
            }
        }
    }

    private void event(String value) {
        events.append(" {").append(value).append('}');
    }

    private void append(String content) {
        String[] parts = content.split("\n", -1);
        text.append(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            flush();
            text.append(parts[i]);
        }
    }

    private void flush() {
        lines.add(ChatColor.stripColor(text.toString()) + events);
        text.setLength(0);
        events.setLength(0);
    }

    private List<String> finish() {
        flush();
        return lines;
    }
}
