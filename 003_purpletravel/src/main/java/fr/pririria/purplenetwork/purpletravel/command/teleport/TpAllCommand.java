/*
 * Teleports every other online player on this server straight to the caller's current position,
 * then reports how many were moved.
 */
package fr.pririria.purplenetwork.purpletravel.command.teleport;

import fr.pririria.purplenetwork.purpletravel.PurpleTravel;
import fr.pririria.purplenetwork.purpletravel.command.PTCommand;
import fr.pririria.purplenetwork.purpletravel.model.Position;
import fr.pririria.purplenetwork.purpletravel.model.TeleportType;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * {@code /tpall} — summons every player online on this server to the
 * caller's position.
 */
public class TpAllCommand extends PTCommand {

    public TpAllCommand(PurpleTravel plugin) {
        super(plugin, "tpall", "purpletravel.command.tpall", true);
    }

    @Override
    protected void run(CommandSender sender, String[] args) {
        Player player = (Player) sender;
        // The destination is read once, tagged with this server's name, and shared by every
        // teleport in the loop.
        Position here = Position.of(player.getLocation(), plugin.getServerName());
        int count = 0;
        for (Player online : Bukkit.getOnlinePlayers()) {
            // The caller is skipped and not counted, so a caller who is alone online gets the
            // tpall.none message.
            if (online.equals(player)) {
                continue;
            }
            plugin.getTeleportService().instantTeleport(online, here, TeleportType.TP);
            count++;
        }
        if (count == 0) {
            player.sendMessage(locales().get("tpall.none"));
        } else {
            player.sendMessage(locales().get("tpall.success", "COUNT", String.valueOf(count)));
        }
    }
}
