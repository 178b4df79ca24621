// Stand-in for the game's Heightmap: which blocks count when asking a column's height.
package net.minecraft.world.level.levelgen;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        /** Blocks that stop movement (solid blocks and fluids), leaves excepted. */
        MOTION_BLOCKING_NO_LEAVES;

        /** True when the state counts for this heightmap. */
        public boolean isOpaque(BlockState state) {
            return state.blocksMotion() && !state.is(BlockTags.LEAVES);
        }
    }
}
