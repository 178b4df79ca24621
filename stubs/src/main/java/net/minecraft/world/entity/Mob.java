// Stand-in for the game's Mob: an entity that can be leashed to another.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class Mob extends Entity {
    private Entity leashHolder;

    public Mob(ServerLevel level, UUID uuid) {
        super(level, uuid);
    }

    /** Leashes this mob to holder; null unleashes it. */
    public void setLeashHolder(Entity holder) {
        this.leashHolder = holder;
    }

    public boolean isLeashed() {
        return leashHolder != null;
    }

    public Entity getLeashHolder() {
        return leashHolder;
    }
}
