package fr.pririria.purplenetwork.purpletravel.util;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Numeric permission nodes such as {@code purpletravel.teleport_warmup.3}.
 */
public final class Perms {

    private Perms() {
    }

    /**
     * The lowest number granted as {@code <prefix><n>}, or -1 when no granted node matches. The
     * prefix must be lower case.
     */
    public static int lowestValue(Player player, String prefix) {
        int best = -1;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            if (!info.getValue()) continue;
            String node = info.getPermission().toLowerCase(Locale.ROOT);
            if (!node.startsWith(prefix)) continue;
            try {
                int value = Integer.parseInt(node.substring(prefix.length()));
                if (best < 0 || value < best) best = value;
            } catch (NumberFormatException ignored) {
                // An unnumbered node carries no value.
            }
        }
        return best;
    }
}
