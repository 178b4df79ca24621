// Stand-in for the game's LevelChunk: a loaded chunk of a level (its blocks are read through the level).
package net.minecraft.world.level.chunk;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class LevelChunk {
    private final ServerLevel level;
    private final ChunkPos pos;

    public LevelChunk(ServerLevel level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public ChunkPos getPos() {
        return pos;
    }
}
