// Stand-in for the game's Vec3: an immutable double-precision position or velocity.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class Vec3 {
    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The centre of the block: (x + .5, y + .5, z + .5). */
    public static Vec3 atCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
    }

    /** The centre of the block's bottom face: (x + .5, y, z + .5). */
    public static Vec3 atBottomCenterOf(BlockPos pos) {
        return new Vec3(pos.getX() + .5, pos.getY(), pos.getZ() + .5);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
