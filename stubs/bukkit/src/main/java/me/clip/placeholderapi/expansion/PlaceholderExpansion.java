// Stand-in for the PlaceholderAPI API (expansions), not the real PlaceholderAPI plug-in.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** A set of %identifier_params% placeholders served by a plug-in. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** Registers this expansion with PlaceholderAPI; false when PlaceholderAPI is not installed. */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof standin.bukkit.StandInPlaceholderApi papi
                && papi.register(this);
    }
}
