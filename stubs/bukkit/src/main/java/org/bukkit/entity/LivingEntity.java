// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
