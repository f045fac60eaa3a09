// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
    boolean isLiquid();
    boolean isSolid();
}
