// Stand-in for the game's Entity: something with a UUID, a level, a position and a rotation.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Unlike the game, every entity here is always alive, never riding or ridden, and has a fixed 0.6
 * by 1.8 box whatever its type.
 */
public abstract class Entity {
    private final UUID uuid;
    private ServerLevel level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;

    public enum RemovalReason {
        KILLED, DISCARDED, CHANGED_DIMENSION
    }

    protected Entity(ServerLevel level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    public ServerLevel level() {
        return level;
    }

    public void setLevel(ServerLevel level) {
        this.level = level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    /** The block containing the feet. */
    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRot(float yaw, float pitch) {
        this.yRot = yaw;
        this.xRot = pitch;
    }

    /** The 0.6 by 1.8 box standing on the feet position. */
    public AABB getBoundingBox() {
        return new AABB(x - .3, y, z - .3, x + .3, y + 1.8, z + .3);
    }

    public boolean isAlive() {
        return true;
    }

    public boolean isPassenger() {
        return false;
    }

    public boolean isVehicle() {
        return false;
    }
}
