// Stand-in for the Vault plug-in with an economy plug-in behind it, not the real ones.
package standin.bukkit;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in named Vault; it registers a plain in-memory economy for Vault's {@link Economy}. */
public final class StandInEconomy extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    /** {@code eco <name> [amount]}: sets a balance, then prints it. */
    void directive(StandInServer server, String[] a) {
        UUID id = server.getOfflinePlayer(a[1]).getUniqueId();
        if (a.length > 2) {
            balances.put(id, Double.parseDouble(a[2]));
        }
        server.print("[eco] " + a[1] + " " + format(balances.getOrDefault(id, 0.0)));
    }

    @Override
    public String format(double amount) {
        return String.format(Locale.ROOT, "$%.2f", amount);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return balances.getOrDefault(player.getUniqueId(), 0.0) >= amount;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        synchronized (balances) {
            double balance = balances.getOrDefault(player.getUniqueId(), 0.0);
            if (amount < 0) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Cannot withdraw negative funds");
            }
            if (balance < amount) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
            }
            balances.put(player.getUniqueId(), balance - amount);
            return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
        }
    }
}
