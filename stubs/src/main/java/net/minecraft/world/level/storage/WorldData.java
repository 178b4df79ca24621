// Stand-in for the game's WorldData: world-wide settings.
package net.minecraft.world.level.storage;

public class WorldData {
    private final boolean hardcore;

    public WorldData(boolean hardcore) {
        this.hardcore = hardcore;
    }

    public boolean isHardcore() {
        return hardcore;
    }
}
