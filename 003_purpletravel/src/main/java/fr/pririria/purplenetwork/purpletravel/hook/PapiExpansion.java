/*
 * Exposes cached travel data through PlaceholderAPI under the purpletravel identifier: onRequest
 * answers each placeholder from the HomeService and UserService caches for an online player, and
 * countActive splits cached homes into active and inactive against the player's current home
 * limit.
 */
package fr.pririria.purplenetwork.purpletravel.hook;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.model.Home;
import fr.pririria.purplenetwork.purpletravel.model.SavedUser;
import fr.pririria.purplenetwork.purpletravel.service.HomeService;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PapiExpansion extends PlaceholderExpansion {

	private final PurpleTravel plugin;

	public PapiExpansion(PurpleTravel plugin) {
		this.plugin = plugin;
	}

	@Override
	public @NotNull String getIdentifier() {
		return "purpletravel";
	}

	@Override
	public @NotNull String getAuthor() {
		return "ExampleAuthor";
	}

	@Override
	public @NotNull String getVersion() {
		return plugin.getPluginMeta().getVersion();
	}

	/**
	 * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
	 */
	@Override
	public boolean persist() {
		return true;
	}

	@Override
	public @Nullable String onRequest(OfflinePlayer offlinePlayer, @NotNull String params) {
		// Offline players get an empty string. Home counts and user values come only from the
		// caches, so a player whose data is not cached yet sees 0 or false instead of triggering a
		// lookup. Unknown placeholders return null, which PlaceholderAPI treats as not handled;
		// matching ignores case.
		Player player = offlinePlayer == null ? null : offlinePlayer.getPlayer();
		if (player == null) {
			return "";
		}

		List<Home> homes = plugin.getHomeService().getCached(player.getUniqueId());
		SavedUser user = plugin.getUserService().getCached(player.getUniqueId());

		return switch (params.toLowerCase()) {
			case "homes" -> homes == null ? "0" : String.valueOf(countActive(player, homes, true));
			case "homes_total" -> homes == null ? "0" : String.valueOf(homes.size());
			case "homes_inactive" -> homes == null ? "0" : String.valueOf(countActive(player, homes, false));
			case "max_homes" -> String.valueOf(plugin.getHomeService().getMaxHomes(player));
			case "free_home_slots" -> String.valueOf(plugin.getHomeService().getFreeHomeSlots(player));
			case "home_slots" -> user == null ? "0" : String.valueOf(user.getHomeSlots());
			case "ignoring_requests" -> user != null && user.isIgnoringRequests() ? "true" : "false";
			default -> null;
		};
	}

	private int countActive(Player player, List<Home> homes, boolean active) {
		// applyActiveFlags runs on the cached list with the player's current max homes before
		// isActive is read, so the count follows the present limit; homes_total counts both kinds.
		HomeService.applyActiveFlags(homes, plugin.getHomeService().getMaxHomes(player));
		return (int) homes.stream().filter(home -> home.isActive() == active).count();
	}
}
