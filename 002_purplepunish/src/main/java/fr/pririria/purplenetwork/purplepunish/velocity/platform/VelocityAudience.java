/*
 * Wraps a Velocity command source so shared punishment code can ask for identity and permissions
 * and send text without using the proxy API. A Player source answers with its own name and id.
 * Every other source, console included, reports the name "Console" and one shared constant id, so
 * such sources cannot be told apart by id. Outgoing text is split into lines, and each line is
 * parsed from section-sign colour codes before it is sent.
 */
package fr.pririria.purplenetwork.purplepunish.velocity.platform;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.Player;

import fr.pririria.purplenetwork.purplepunish.common.platform.Audience;

import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** VelocityAudience -- {@link CommandSource} bridged to {@link Audience}. */
public final class VelocityAudience implements Audience {

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
    private final CommandSource source;

    public VelocityAudience(CommandSource source) {
        this.source = source;
    }

    @Override public String getName() {
        // Any source that is not a Player gets this name, even when isConsole returns false.
        if (source instanceof Player p) return p.getUsername();
        return "Console";
    }

    @Override public UUID getUniqueId() {
        if (source instanceof Player p) return p.getUniqueId();
        return new UUID(0, 0);
    }

    @Override public boolean isPlayer()  { return source instanceof Player; }
    @Override public boolean isConsole() { return source instanceof ConsoleCommandSource; }
    @Override public boolean hasPermission(String permission) { return source.hasPermission(permission); }
    @Override public void sendMessage(String message) {
        // String.split drops trailing empty strings, so "a\n" sends one message and "a\nb" sends
        // two.
        for (String line : message.split("\n")) {
            source.sendMessage(LEGACY.deserialize(line));
        }
    }

    // The underlying Velocity command source.
    public CommandSource getHandle() { return source; }
}
