// Stand-in for the game's Blocks: the blocks the terrain, the console and the mod's safety checks use.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * A small fixed set of blocks, each with a single state, kept in a local map rather than the
 * game's block registry, which has many more blocks and states.
 */
public final class Blocks {
    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    private static final AABB FULL = new AABB(0, 0, 0, 1, 1, 1);

    public static final Block AIR = add("air", null, FluidState.EMPTY, false);
    public static final Block STONE = add("stone", FULL, FluidState.EMPTY, false);
    public static final Block DIRT = add("dirt", FULL, FluidState.EMPTY, false);
    public static final Block GRASS_BLOCK = add("grass_block", FULL, FluidState.EMPTY, false);
    public static final Block BEDROCK = add("bedrock", FULL, FluidState.EMPTY, false);
    public static final Block NETHERRACK = add("netherrack", FULL, FluidState.EMPTY, false);
    public static final Block END_STONE = add("end_stone", FULL, FluidState.EMPTY, false);
    public static final Block MAGMA_BLOCK = add("magma_block", FULL, FluidState.EMPTY, false);
    public static final Block OAK_LEAVES = add("oak_leaves", FULL, FluidState.EMPTY, false, BlockTags.LEAVES);
    public static final Block WATER = add("water", null, FluidState.WATER, false);
    public static final Block LAVA = add("lava", null, FluidState.LAVA, false);
    public static final Block FIRE = add("fire", null, FluidState.EMPTY, false);
    public static final Block SOUL_FIRE = add("soul_fire", null, FluidState.EMPTY, false);
    public static final Block CACTUS = add("cactus", new AABB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0), FluidState.EMPTY, false);
    public static final Block CAMPFIRE = add("campfire", new AABB(0, 0, 0, 1, 7 / 16.0, 1), FluidState.EMPTY, false);
    public static final Block SOUL_CAMPFIRE = add("soul_campfire", new AABB(0, 0, 0, 1, 7 / 16.0, 1), FluidState.EMPTY, false);
    public static final Block POWDER_SNOW = add("powder_snow", null, FluidState.EMPTY, false);
    public static final Block SWEET_BERRY_BUSH = add("sweet_berry_bush", null, FluidState.EMPTY, false);
    public static final Block WITHER_ROSE = add("wither_rose", null, FluidState.EMPTY, false);
    public static final Block RED_BED = add("red_bed", new AABB(0, 0, 0, 1, 9 / 16.0, 1), FluidState.EMPTY, true);

    private Blocks() {
    }

    @SafeVarargs
    private static Block add(String path, AABB shape, FluidState fluid, boolean bed, TagKey<Block>... tags) {
        Block block = new Block("minecraft:" + path, shape, fluid, bed, Set.of(tags));
        BY_ID.put(block.id(), block);
        return block;
    }

    /** The block with the id "minecraft:stone" or "stone"; throws IllegalArgumentException for an unknown id. */
    public static Block byId(String id) {
        // The game's defaulted block registry gives air for an unknown id, whereas this lookup
        // throws.
        Block block = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        if (block == null) throw new IllegalArgumentException("Unknown block: " + id);
        return block;
    }
}
