// Stand-in for the game's ChunkPos: a 16 by 16 column of blocks, by chunk coordinates.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMiddleBlockX() {
        return x * 16 + 8;
    }

    public int getMiddleBlockZ() {
        return z * 16 + 8;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
