package fr.pririria.purplenetwork.purpletravel.service;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import org.bukkit.entity.Player;

/**
 * Manages the optional travel fees. Costs only apply when the economy is enabled,
 * an economy hook is available, and the action has a configured amount above zero.
 */
public class EconomyService {

    public static final String BYPASS_PERMISSION = "purpletravel.bypass_economy";

    private final PurpleTravel plugin;

    public EconomyService(PurpleTravel plugin) {
        this.plugin = plugin;
    }

    /**
     * @return whether an economy provider is usable.
     */
    public boolean isEnabled() {
        return this.plugin.getSettings().isEconomyEnabled() && this.plugin.getEconomyHook() != null;
    }

    /**
     * Returns the configured cost for an action, or {@code 0} when none.
     */
    public double getCost(TransactionAction action) {
        Double cost = this.plugin.getSettings().getEconomyCosts().get(action);
        // A missing amount means free. Negative amounts count as free too.
        return cost == null ? 0.0D : Math.max(0.0D, cost);
    }

    private boolean exempt(Player player, TransactionAction action) {
        // When exempt, the economy hook is never touched. The methods below rely on this for a
        // non-null hook.
        return !isEnabled() || getCost(action) <= 0.0D || player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * Verifies that the player can afford the action without charging.
     */
    public boolean checkFunds(Player player, TransactionAction action) {
        if (exempt(player, action)) {
            return true;
        }
        double cost = getCost(action);
        // This only checks the balance. It can change before charge, so the result of charge must
        // still be honoured.
        if (this.plugin.getEconomyHook().has(player, cost)) {
            return true;
        }
        player.sendMessage(this.plugin.getLocales().get("common.economy-insufficient",
                "AMOUNT", this.plugin.getEconomyHook().format(cost)));
        return false;
    }

    /**
     * Charges the player for an action, when a fee applies. Informs the player either
     * way. The caller must abort the action when this returns {@code false}.
     */
    public boolean charge(Player player, TransactionAction action) {
        if (exempt(player, action)) {
            return true;
        }
        double cost = getCost(action);
        // Any withdrawal failure is reported to the player as insufficient funds.
        if (this.plugin.getEconomyHook().withdraw(player, cost)) {
            player.sendMessage(this.plugin.getLocales().get("common.economy-charged",
                    "AMOUNT", this.plugin.getEconomyHook().format(cost)));
            return true;
        }
        player.sendMessage(this.plugin.getLocales().get("common.economy-insufficient",
                "AMOUNT", this.plugin.getEconomyHook().format(cost)));
        return false;
    }

    /**
     * Charges the player without sending a success message.
     */
    public boolean chargeSilently(Player player, TransactionAction action) {
        // Only the success message is skipped. A failure still informs the player.
        if (exempt(player, action)) {
            return true;
        }
        double cost = getCost(action);
        if (this.plugin.getEconomyHook().withdraw(player, cost)) {
            return true;
        }
        player.sendMessage(this.plugin.getLocales().get("common.economy-insufficient",
                "AMOUNT", this.plugin.getEconomyHook().format(cost)));
        return false;
    }

    /**
     * Formats an amount with the active economy provider.
     */
    public String format(double amount) {
        // Without a hook the amount is printed raw, e.g. 12.5 becomes "12.5".
        return this.plugin.getEconomyHook() != null ? this.plugin.getEconomyHook().format(amount) : String.valueOf(amount);
    }
}
