/*
 * Reads cooldown lengths from LuckPerms permission nodes: hook returns an instance only when
 * LuckPerms is loaded, and getLowestNodeValue scans the heaviest inherited group of a player for
 * numeric node suffixes.
 */
package fr.pririria.purplenetwork.purpletravel.hook;

import fr.pririria.purplenetwork.purpletravel.model.TransactionAction;

import java.util.Comparator;
import java.util.Locale;
import java.util.Map;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class LuckPermsHook {

	private final LuckPerms api;

	private LuckPermsHook(LuckPerms api) {
		this.api = api;
	}

	/**
	 * Returns null when the LuckPerms plugin is absent or its API is not registered yet, so
	 * callers must null-check the result.
	 */
	public static LuckPermsHook hook() {
		if (Bukkit.getPluginManager().getPlugin("LuckPerms") == null) {
			return null;
		}
		try {
			return new LuckPermsHook(LuckPermsProvider.get());
		} catch (IllegalStateException exception) {
			return null;
		}
	}

	public int getCooldownFromPrimaryGroup(Player player, TransactionAction action) {
		return getLowestNodeValue(player, "purpletravel.cooldown." + action.key() + ".");
	}

	/**
	 * Checks only a user LuckPerms has loaded, and only that user's highest-weight inherited
	 * group, a missing weight counting as 0. Nodes are lowercased, so the prefix must be
	 * lowercase. With nodes purpletravel.cooldown.home.30 and purpletravel.cooldown.home.10 set to
	 * true, prefix purpletravel.cooldown.home. gives 10; non-numeric suffixes are skipped and -1
	 * means no match.
	 */
	public int getLowestNodeValue(Player player, String prefix) {
		User user = api.getUserManager().getUser(player.getUniqueId());
		if (user == null) {
			return -1;
		}
		QueryOptions options = api.getContextManager().getQueryOptions(player);

		Group highest = user.getInheritedGroups(options).stream()
				.max(Comparator.comparingInt(group -> group.getWeight().orElse(0)))
				.orElse(null);
		if (highest == null) {
			return -1;
		}

		int best = -1;
		Map<String, Boolean> permissions = highest.getCachedData().getPermissionData(options).getPermissionMap();
		for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
			if (!entry.getValue()) {
				continue;
			}
			String node = entry.getKey().toLowerCase(Locale.ROOT);
			if (!node.startsWith(prefix)) {
				continue;
			}
			try {
				int value = Integer.parseInt(node.substring(prefix.length()));
				if (best < 0 || value < best) {
					best = value;
				}
			} catch (NumberFormatException ignored) {
			}
		}
		return best;
	}
}
