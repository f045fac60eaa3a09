package fr.pririria.purplenetwork.purplepunish.spigot.platform;

import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

/** SpigotAudience -- {@link CommandSender} bridged to {@link Audience}. */
public final class SpigotAudience implements Audience {

    private final CommandSender sender;

    public SpigotAudience(CommandSender sender) {
        this.sender = sender;
    }

    @Override public String getName() { return sender.getName(); }

    @Override public UUID getUniqueId() {
        if (sender instanceof Player p) return p.getUniqueId();
        // Every non-player sender shares this one fixed id.
        return new UUID(0, 0);
    }

    @Override public boolean isPlayer() { return sender instanceof Player; }
    @Override public boolean isConsole() { return sender instanceof ConsoleCommandSender; }
    @Override public boolean hasPermission(String permission) { return sender.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        // Each line is sent as its own chat message.
        for (String line : message.split("\n")) {
            sender.sendMessage(line);
        }
    }
}
