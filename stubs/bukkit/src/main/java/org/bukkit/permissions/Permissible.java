// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean isOp();
    boolean hasPermission(String name);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
