// Stand-in for the game's ServerLevel: one dimension of a server, with flat terrain, blocks set over it, entities and chunks.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** The top block of the generated terrain (grass in the overworld). */
    private static final int SURFACE_Y = 64;

    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random;
    private final WorldBorder border = new WorldBorder();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final LevelData.RespawnData respawnData = LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, SURFACE_Y + 1, 0), 0, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.random = RandomSource.create(seed);
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public int getMinY() {
        return MIN_Y;
    }

    /** The highest buildable Y. */
    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        return state != null ? state : generated(pos.getY()).defaultBlockState();
    }

    /** The flat terrain: bedrock at the bottom, then stone, dirt and grass (netherrack or end stone in those levels). */
    private Block generated(int y) {
        if (y < getMinY() || y > SURFACE_Y) return Blocks.AIR;
        if (y == getMinY()) return Blocks.BEDROCK;
        if (dimension.equals(Level.NETHER)) return Blocks.NETHERRACK;
        if (dimension.equals(Level.END)) return Blocks.END_STONE;
        return y == SURFACE_Y ? Blocks.GRASS_BLOCK : y > SURFACE_Y - 4 ? Blocks.DIRT : Blocks.STONE;
    }

    /** Sets a block over the terrain; false (nothing changed) outside the height range. */
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (pos.getY() < getMinY() || pos.getY() > getMaxY()) return false;
        placed.put(pos, state);
        return true;
    }

    /** One above the highest block of the column that counts for the heightmap; getMinY() when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = getMaxY(); y >= getMinY(); y--) {
            if (type.isOpaque(getBlockState(new BlockPos(x, y, z)))) return y + 1;
        }
        return getMinY();
    }

    /** True when no block's collision box meets the box. */
    public boolean noCollision(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < box.maxX; x++) {
            for (int y = (int) Math.floor(box.minY); y < box.maxY; y++) {
                for (int z = (int) Math.floor(box.minZ); z < box.maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    AABB shape = getBlockState(pos).getCollisionBox(pos);
                    if (shape != null && shape.intersects(box)) return false;
                }
            }
        }
        return true;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    /** Completes the chunk loads requested before this tick. */
    public void tickChunks() {
        chunkSource.tick();
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    /** Entities whose bounding box meets the box, except the given one, that pass the filter. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) found.add(e);
        }
        return found;
    }

    /** Puts the entity into this level (it leaves its former level's list when it was in another). */
    public void addEntity(Entity entity) {
        if (entity.level() != this && entity.level() != null) entity.level().removeEntity(entity);
        entity.setLevel(this);
        if (!entities.contains(entity)) entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** The entities in this level, in the order they were added. */
    public List<Entity> entities() {
        return Collections.unmodifiableList(entities);
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension.identifier() + "]";
    }
}
