/*
 * Wraps the economy provider found in Bukkit's services manager behind three calls: a balance
 * check, a withdrawal and amount formatting. The constructor is private, so instances come only
 * from hook, which creates one only when the provider was non-null.
 */
package fr.pririria.purplenetwork.purpletravel.hook;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * The economy registered through Vault.
 */
public class VaultEconomyHook {

	/**
	 * Provider captured at hook time; a provider registered later is not seen by this instance.
	 */
	private final Economy economy;

	private VaultEconomyHook(Economy economy) {
		this.economy = economy;
	}

	/**
	 * Returns null when Vault's classes are absent or no economy provider is registered. Callers
	 * must null-check.
	 */
	public static VaultEconomyHook hook() {
		try {
			RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
			return registration == null || registration.getProvider() == null
					? null : new VaultEconomyHook(registration.getProvider());
		} catch (NoClassDefFoundError error) {
			// A missing Vault surfaces as a linkage Error when Economy is first touched, not as an
			// Exception, so it is caught here by type.
			return null;
		}
	}

	public boolean has(Player player, double amount) {
		return economy.has(player, amount);
	}

	public boolean withdraw(Player player, double amount) {
		// Reduces the transaction response to its success flag; the balance and error message it
		// carries are dropped.
		return economy.withdrawPlayer(player, amount).transactionSuccess();
	}

	public String format(double amount) {
		return economy.format(amount);
	}
}
