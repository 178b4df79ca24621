// Stand-in for the game's BlockState: the (single) state of a block, with the physical facts the host and the mod read.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

public final class BlockState {
    private final Block block;
    private final AABB shape;
    private final FluidState fluid;
    private final boolean bed;
    private final Set<TagKey<Block>> tags;

    /** shape: the collision box inside the unit cell, or null for none. */
    public BlockState(Block block, AABB shape, FluidState fluid, boolean bed, Set<TagKey<Block>> tags) {
        this.block = block;
        this.shape = shape;
        this.fluid = fluid;
        this.bed = bed;
        this.tags = Set.copyOf(tags);
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public boolean isBed() {
        return bed;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    /** True when the collision shape fills the whole cell. */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return shape != null && shape.minX == 0 && shape.minY == 0 && shape.minZ == 0
                && shape.maxX == 1 && shape.maxY == 1 && shape.maxZ == 1;
    }

    /** The collision box of this state placed at pos, or null when it has none. */
    public AABB getCollisionBox(BlockPos pos) {
        if (shape == null) return null;
        return new AABB(pos.getX() + shape.minX, pos.getY() + shape.minY, pos.getZ() + shape.minZ,
                pos.getX() + shape.maxX, pos.getY() + shape.maxY, pos.getZ() + shape.maxZ);
    }

    /** True for blocks that stop movement: those with a collision shape, and fluids. */
    public boolean blocksMotion() {
        return shape != null || !fluid.isEmpty();
    }

    @Override
    public String toString() {
        return block.id();
    }
}
