// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.permissions;

/** One permission in effect for a permissible, with its value. */
public class PermissionAttachmentInfo {
    private final Permissible permissible;
    private final String permission;
    private final boolean value;

    public PermissionAttachmentInfo(Permissible permissible, String permission, boolean value) {
        this.permissible = permissible;
        this.permission = permission;
        this.value = value;
    }

    public Permissible getPermissible() { return permissible; }
    public String getPermission() { return permission; }
    public boolean getValue() { return value; }
}
