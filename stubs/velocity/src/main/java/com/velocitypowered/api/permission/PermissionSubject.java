// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.permission;

/** Something that holds permissions. */
public interface PermissionSubject {
    boolean hasPermission(String permission);
}
