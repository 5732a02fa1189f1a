// Stand-in for the Bukkit API's Material: only the block and item types this project names.
package org.bukkit;

public enum Material {
    // Solid blocks
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GLASS, OAK_PLANKS, OAK_LOG, BEDROCK, OBSIDIAN,
    SLIME_BLOCK, HONEY_BLOCK, DIAMOND_BLOCK, GOLD_BLOCK, IRON_BLOCK, EMERALD_BLOCK, REDSTONE_BLOCK,
    MAGMA_BLOCK, SPONGE, ICE, PACKED_ICE, BLUE_ICE, PURPUR_BLOCK, WHITE_WOOL, LIME_WOOL, RED_WOOL,
    NOTE_BLOCK, TNT, CHEST, BARRIER, OAK_DOOR, GRAY_STAINED_GLASS_PANE,
    // Blocks that are not solid
    AIR(Kind.AIR), CAVE_AIR(Kind.AIR), WATER(Kind.PASSABLE), LAVA(Kind.PASSABLE), TORCH(Kind.PASSABLE),
    REDSTONE_TORCH(Kind.PASSABLE), LEVER(Kind.PASSABLE), COMPARATOR(Kind.PASSABLE), POPPY(Kind.PASSABLE),
    STONE_PRESSURE_PLATE(Kind.PASSABLE), OAK_PRESSURE_PLATE(Kind.PASSABLE), BIRCH_PRESSURE_PLATE(Kind.PASSABLE),
    LIGHT_WEIGHTED_PRESSURE_PLATE(Kind.PASSABLE), HEAVY_WEIGHTED_PRESSURE_PLATE(Kind.PASSABLE),
    POLISHED_BLACKSTONE_PRESSURE_PLATE(Kind.PASSABLE),
    // Items only
    LIME_DYE(Kind.ITEM), GRAY_DYE(Kind.ITEM), EMERALD(Kind.ITEM), DIAMOND(Kind.ITEM), BOOK(Kind.ITEM),
    ENCHANTED_BOOK(Kind.ITEM), PAPER(Kind.ITEM), REDSTONE(Kind.ITEM), ARROW(Kind.ITEM), FEATHER(Kind.ITEM),
    COMPASS(Kind.ITEM), CLOCK(Kind.ITEM), BLAZE_POWDER(Kind.ITEM), STICK(Kind.ITEM);

    private enum Kind { SOLID, PASSABLE, AIR, ITEM }

    private final Kind kind;

    Material() {
        this(Kind.SOLID);
    }

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    public boolean isSolid() {
        return kind == Kind.SOLID;
    }

    public boolean isAir() {
        return kind == Kind.AIR;
    }
}
