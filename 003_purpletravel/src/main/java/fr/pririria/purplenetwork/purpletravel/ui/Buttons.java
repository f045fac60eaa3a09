package fr.pririria.purplenetwork.purpletravel.ui;

import fr.pririria.purplenetwork.purpletravel.config.Locales;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;

/**
 * Interactive components built from locale button entries, so labels and hover
 * texts stay translatable. The click command always comes from code.
 */
public final class Buttons {
    private Buttons() {
    }

    /**
     * A button executing a command when clicked.
     */
    public static Component run(Locales locales, String key, String command) {
        // Label comes from "buttons.<key>" and hover from "buttons.<key>-hover". For example, key
        // "edit" reads buttons.edit and buttons.edit-hover.
        return locales.getNoPrefix("buttons." + key)
                .hoverEvent(HoverEvent.showText(locales.getNoPrefix("buttons." + key + "-hover")))
                .clickEvent(ClickEvent.runCommand(command));
    }

    /**
     * A button pre-filling a command in the chat box instead of executing it.
     */
    public static Component suggest(Locales locales, String key, String command) {
        // Same lookup as run, but clicking only fills the chat box and the player must still send
        // it.
        return locales.getNoPrefix("buttons." + key)
                .hoverEvent(HoverEvent.showText(locales.getNoPrefix("buttons." + key + "-hover")))
                .clickEvent(ClickEvent.suggestCommand(command));
    }

    /**
     * A button with an already-built hover component.
     */
    public static Component run(Locales locales, String key, Component hover, String command) {
        // Only the label comes from the locale; the hover component is used as given.
        return locales.getNoPrefix("buttons." + key)
                .hoverEvent(HoverEvent.showText(hover))
                .clickEvent(ClickEvent.runCommand(command));
    }
}
