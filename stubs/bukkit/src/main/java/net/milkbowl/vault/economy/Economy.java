// Stand-in for the Vault API (economy), not the real Vault plug-in.
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

/** An economy provider, registered in the services manager. */
public interface Economy {
    String format(double amount);
    boolean has(OfflinePlayer player, double amount);
    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);
}
