// Stand-in for the Bukkit/Paper API, not the real server.
package org.bukkit;

/** The block and item types used by the plug-ins and the stand-in's flat terrain. */
public enum Material {
    AIR(false, true), CAVE_AIR(false, true), VOID_AIR(false, true),
    STONE(true), GRASS_BLOCK(true), DIRT(true), BEDROCK(true), NETHERRACK(true), SAND(true), OBSIDIAN(true),
    WATER(false), LAVA(false), FIRE(false), SOUL_FIRE(false), MAGMA_BLOCK(true), CACTUS(true), POWDER_SNOW(false),
    SWEET_BERRY_BUSH(false), WITHER_ROSE(false), POINTED_DRIPSTONE(true),
    ARROW(false), GRAY_DYE(false), BARRIER(true), STRUCTURE_VOID(false), PAPER(false), YELLOW_BANNER(true),
    LEATHER_BOOTS(false), PURPLE_STAINED_GLASS_PANE(true), PLAYER_HEAD(true), BOOK(false);

    private final boolean solid;
    private final boolean air;

    Material(boolean solid) {
        this(solid, false);
    }

    Material(boolean solid, boolean air) {
        this.solid = solid;
        this.air = air;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isSolid() {
        return solid;
    }

}
