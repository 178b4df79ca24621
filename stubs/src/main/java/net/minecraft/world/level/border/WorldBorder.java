// Stand-in for the game's WorldBorder: a square border around a centre, clamped to the game's coordinate limit.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    /** The game's absolute coordinate limit for the border. */
    public static final double MAX_COORDINATE = 29_999_984;

    private final double centerX;
    private final double centerZ;
    private final double size;

    /** The default border: centred on 0, 0 and as large as the coordinate limit allows. */
    public WorldBorder() {
        this(0, 0, MAX_COORDINATE * 2);
    }

    public WorldBorder(double centerX, double centerZ, double size) {
        this.centerX = centerX;
        this.centerZ = centerZ;
        this.size = size;
    }

    public double getMinX() {
        return Math.max(centerX - size / 2, -MAX_COORDINATE);
    }

    public double getMaxX() {
        return Math.min(centerX + size / 2, MAX_COORDINATE);
    }

    public double getMinZ() {
        return Math.max(centerZ - size / 2, -MAX_COORDINATE);
    }

    public double getMaxZ() {
        return Math.min(centerZ + size / 2, MAX_COORDINATE);
    }

    /** True when the whole block column at pos lies inside the border. */
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= getMinX() && pos.getX() + 1 <= getMaxX()
                && pos.getZ() >= getMinZ() && pos.getZ() + 1 <= getMaxZ();
    }
}
