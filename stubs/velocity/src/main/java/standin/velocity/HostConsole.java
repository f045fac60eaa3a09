// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.velocitypowered.api.proxy.ConsoleCommandSource;

import net.kyori.adventure.text.Component;

/** The console: holds every permission, prints as {@code [CONSOLE]}. */
final class HostConsole implements ConsoleCommandSource {

    private final VelocityHost host;

    HostConsole(VelocityHost host) {
        this.host = host;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        host.print("CONSOLE", VelocityHost.plain(message));
    }
}
