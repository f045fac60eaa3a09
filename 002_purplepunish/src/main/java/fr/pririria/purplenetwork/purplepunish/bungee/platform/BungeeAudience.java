/*
 * Adapts a BungeeCord command sender, either a player or the proxy console, to the common Audience
 * interface. This lets common command code read the sender's name and id, check permissions and
 * send messages without depending on the proxy API.
 */
package fr.pririria.purplenetwork.purplepunish.bungee.platform;

import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/** BungeeAudience -- {@link CommandSender} bridged to {@link Audience}. */
public final class BungeeAudience implements Audience {

    private final CommandSender sender;

    public BungeeAudience(CommandSender sender) {
        this.sender = sender;
    }

    @Override public String getName() { return sender.getName(); }

    @Override public UUID getUniqueId() {
        if (sender instanceof ProxiedPlayer p) return p.getUniqueId();
        // Every non-player sender shares this one fixed id.
        return new UUID(0, 0);
    }

    @Override public boolean isPlayer() { return sender instanceof ProxiedPlayer; }
    /**
     * The console is recognised by identity with the proxy's own console object, not by type.
     */
    @Override public boolean isConsole() { return sender == ProxyServer.getInstance().getConsole(); }
    @Override public boolean hasPermission(String permission) { return sender.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        // Each line is sent as its own chat message.
        for (String line : message.split("\n")) {
            // fromLegacyText turns § colour codes into chat components, so colourised text keeps
            // its colours.
            sender.sendMessage(TextComponent.fromLegacyText(line));
        }
    }
}
