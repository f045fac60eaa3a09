// Stand-in for the BungeeCord proxy console (a CommandSender of the real API), not the real proxy.
package standin.bungee;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;

import java.util.Collection;
import java.util.List;

/** The console: holds every permission, prints what it receives as "[CONSOLE] text". */
final class StandInConsole implements CommandSender {

    private final BungeeHost host;

    StandInConsole(BungeeHost host) {
        this.host = host;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public void sendMessage(String message) { host.print("[CONSOLE] " + BungeeHost.text(message)); }
    @Override public void sendMessages(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(BaseComponent... message) { host.print("[CONSOLE] " + BungeeHost.text(message)); }
    @Override public void sendMessage(BaseComponent message) { sendMessage(new BaseComponent[] {message}); }
    @Override public Collection<String> getGroups() { return List.of(); }
    @Override public void addGroups(String... groups) { }
    @Override public void removeGroups(String... groups) { }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void setPermission(String permission, boolean value) { }
    @Override public Collection<String> getPermissions() { return List.of(); }
}
