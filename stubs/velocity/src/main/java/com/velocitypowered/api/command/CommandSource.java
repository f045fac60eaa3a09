// Stand-in for the Velocity API (com.velocitypowered.api), not the real proxy.
package com.velocitypowered.api.command;

import com.velocitypowered.api.permission.PermissionSubject;

import net.kyori.adventure.audience.Audience;

/** A player or the console that can run commands and receive messages. */
public interface CommandSource extends Audience, PermissionSubject {
}
