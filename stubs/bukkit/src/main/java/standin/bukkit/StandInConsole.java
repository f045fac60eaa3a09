// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** The console: has every permission; its messages are printed as {@code [CONSOLE] text}. */
final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;

    StandInConsole(StandInServer server) {
        this.server = server;
    }

    @Override public void sendMessage(String message) { server.print("CONSOLE", Render.lines(message)); }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) {
            sendMessage(m);
        }
    }

    @Override public void sendMessage(Component message) { server.print("CONSOLE", Render.lines(message)); }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                server.print("CONSOLE", Render.lines(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                server.print("CONSOLE", Render.lines(components));
            }
        };
    }

    @Override public boolean isOp() { return true; }
    /**
     * Answers true for any node, while the real console, though an operator, is still refused a
     * permission declared with default false.
     */
    @Override public boolean hasPermission(String name) { return true; }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return new HashSet<>(); }
}
