// Stand-in for the game's TeleportTransition: where an entity goes (level, position, motion, facing) and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                                 boolean missingRespawnBlock, PostTeleportTransition postTeleportTransition) {

    public TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
                              PostTeleportTransition postTeleportTransition) {
        this(newLevel, position, deltaMovement, yRot, xRot, false, postTeleportTransition);
    }

    /** Runs on the entity once it has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        PostTeleportTransition DO_NOTHING = entity -> {
        };

        void onTransition(Entity entity);
    }
}
