// Stand-in for the Bukkit/Paper server (host part), not the real server.
package standin.bukkit;

import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** An online player; everything it receives is printed with its name in brackets. */
final class StandInPlayer implements org.bukkit.entity.Player {
    private final StandInServer server;
    final PlayerData data;
    private final InetSocketAddress address;
    private volatile Location location;
    private volatile double health = 20;
    private volatile StandInInventory.View view;

    StandInPlayer(StandInServer server, PlayerData data, InetSocketAddress address, Location location) {
        this.server = server;
        this.data = data;
        this.address = address;
        this.location = location;
    }

    private void print(List<String> lines) {
        server.print(getName(), lines);
    }

    void print(String line) {
        server.print("[" + getName() + "] " + line);
    }

    // messages

    @Override public void sendMessage(String message) { print(Render.lines(message)); }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) {
            sendMessage(m);
        }
    }

    @Override public void sendMessage(Component message) { print(Render.lines(message)); }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    @Override
    public void sendActionBar(Component message) {
        print("[actionbar] " + Render.plain(message));
    }

    @Override
    public void showTitle(Title title) {
        print("[title] " + Render.plain(title.title()) + " | " + Render.plain(title.subtitle()));
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent component) {
                print(Render.lines(component));
            }

            @Override
            public void sendMessage(BaseComponent... components) {
                print(Render.lines(components));
            }
        };
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        print("[sound] " + sound.getKey());
    }

    @Override
    public void kickPlayer(String message) {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous player kick!");
        }
        print("[kicked] " + org.bukkit.ChatColor.stripColor(message == null ? "" : message));
        // No PlayerKickEvent is fired before the quit, so a listener cannot cancel the kick or
        // change its message as on the real server.
        server.quit(this);
    }

    // identity and permissions

    @Override public String getName() { return data.name; }
    @Override public UUID getUniqueId() { return data.uuid; }
    @Override public InetSocketAddress getAddress() { return address; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOnline() { return server.getPlayer(data.uuid) == this; }
    @Override public boolean hasPlayedBefore() { return data.played; }
    @Override public org.bukkit.entity.Player getPlayer() { return isOnline() ? this : null; }
    @Override public boolean isOp() { return data.op; }
    @Override public boolean hasPermission(String name) { return server.permissions().has(data, name); }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> result = new LinkedHashSet<>();
        for (Map.Entry<String, Boolean> e : server.permissions().effective(data).entrySet()) {
            result.add(new PermissionAttachmentInfo(this, e.getKey(), e.getValue()));
        }
        return result;
    }

    // position

    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public boolean teleport(Location target) {
        if (target.getWorld() == null) {
            throw new IllegalArgumentException("location.world");
        }
        // No PlayerTeleportEvent is fired and the move cannot fail, so this returns true for any
        // world, where the real server lets listeners cancel it and then returns false.
        location = target.clone();
        print("[teleported] " + target.getWorld().getName() + " " + target.getX() + " " + target.getY() + " " + target.getZ());
        return true;
    }

    /** Teleports at once on the main thread, else on the next main-thread turn; completes there. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target) {
        if (server.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(target));
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        server.post(() -> future.complete(isOnline() && teleport(target)));
        return future;
    }

    double getHealth() { return health; }
    void setHealth(double health) { this.health = health; }

    // inventories

    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != null) {
            closeInventory();
        }
        StandInInventory top = (StandInInventory) inventory;
        // No InventoryOpenEvent is fired, so a listener cannot cancel the opening as on the real
        // server, where a cancelled open returns null.
        view = new StandInInventory.View(top, this);
        top.viewers.add(this);
        print("[inventory] " + org.bukkit.ChatColor.stripColor(top.title()) + " (" + top.getSize() + ")");
        for (int slot = 0; slot < top.getSize(); slot++) {
            ItemStack item = top.getItem(slot);
            if (item != null && !item.getType().isAir()) {
                print("[slot " + slot + "] " + describe(item));
            }
        }
        return view;
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        String name = meta != null && meta.hasDisplayName() ? meta.getDisplayName() : item.getType().name();
        StringBuilder line = new StringBuilder(org.bukkit.ChatColor.stripColor(name));
        if (meta != null && meta.hasLore()) {
            line.append(" | ").append(org.bukkit.ChatColor.stripColor(String.join(" / ", meta.getLore())));
        }
        return line.toString();
    }

    InventoryView getOpenInventory() {
        return view;
    }

    /** Closes the open inventory, firing its close event. */
    @Override
    public void closeInventory() {
        StandInInventory.View open = view;
        if (open != null) {
            view = null;
            open.top().viewers.remove(this);
            server.callEvent(new InventoryCloseEvent(open));
        }
    }

    @Override
    public void updateInventory() {
        // the stand-in has no client to resend the inventory to
    }

    // plug-in messages

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin " + source.getName() + " tried to send a message through the unregistered channel '" + channel + "'");
        }
        // Passed on whether or not the player's client registered the channel; the real server
        // silently drops messages on channels the client has not registered.
        server.pluginMessage(this, channel, message);
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + getName() + "}";
    }
}
