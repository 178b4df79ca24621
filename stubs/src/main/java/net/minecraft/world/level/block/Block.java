// Stand-in for the game's Block: a kind of block with its id and its single block state.
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public class Block {
    private final String id;
    private final BlockState defaultState;

    /** shape: the collision box inside the unit cell, or null for none. */
    Block(String id, AABB shape, FluidState fluid, boolean bed, Set<TagKey<Block>> tags) {
        this.id = id;
        this.defaultState = new BlockState(this, shape, fluid, bed, tags);
    }

    /** The block's id, e.g. "minecraft:stone". */
    public String id() {
        return id;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return id;
    }
}
