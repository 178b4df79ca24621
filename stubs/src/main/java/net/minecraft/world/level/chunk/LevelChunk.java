// Stand-in for the game's LevelChunk: a loaded chunk of a level (its blocks are read through the level).
package net.minecraft.world.level.chunk;

public class LevelChunk {
}
