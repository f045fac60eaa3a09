// Stand-in for the Velocity proxy (host for plug-ins in tests and from the command line), not the real proxy.
package standin.velocity;

import com.velocitypowered.api.proxy.Player;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

/** A player joined through the {@code join} directive; permissions are kept by the host per name. */
final class HostPlayer implements Player {

    private final VelocityHost host;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;

    HostPlayer(VelocityHost host, String name, UUID uuid, InetSocketAddress address) {
        this.host = host;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override public String getUsername() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public InetSocketAddress getRemoteAddress() { return address; }

    @Override
    public boolean hasPermission(String permission) {
        return host.hasPermission(name, permission);
    }

    @Override
    public void sendMessage(Component message) {
        host.print(name, VelocityHost.plain(message));
    }

    @Override
    public void disconnect(Component reason) {
        host.disconnect(this, VelocityHost.plain(reason));
    }

    @Override
    public String toString() {
        return name;
    }
}
