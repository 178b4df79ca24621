/*
 * Searches across server ticks for a spot about one expedition distance from the origin where the
 * whole group can stand. Each tick() either samples one point and starts loading its chunk under a
 * ticket, or, once the load is done, tests group positions in that chunk. The outcome shows up in
 * result or failed. close releases the ticket on the held chunk, including after a success. safe
 * and nearby are static checks that also work outside a search.
 */
package de.ixrerio.farbound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class SpawnSearch implements AutoCloseable {
    private final ServerLevel level;
    private final Expedition expedition;
    private final List<Expedition.Position> protectedStarts;
    private final List<FarboundConfig.Circle> protectedAreas;
    private CompletableFuture<?> pending;
    /**
     * The chunk whose ticket is currently held; null when none is held.
     */
    private ChunkPos held;
    /**
     * Counts every tick() call, waiting ones included.
     */
    private int ticks;
    /**
     * Counts sampled points, including ones rejected before any chunk loads.
     */
    private int attempts;
    public List<BlockPos> result;
    public boolean failed;

    public SpawnSearch(ServerLevel level, Expedition expedition, List<Expedition.Position> protectedStarts,
                       List<FarboundConfig.Circle> protectedAreas) {
        this.level = level;
        this.expedition = expedition;
        this.protectedStarts = protectedStarts;
        this.protectedAreas = List.copyOf(protectedAreas);
    }

    public int attempts() {
        return attempts;
    }

    public void tick() {
        if (failed || result != null) return;
        // The search gives up after 1800 ticks (90 s at 20 ticks per second) or 48 attempts. The
        // attempt limit applies only when no load is waiting, so the last chunk still gets
        // checked.
        if (++ticks > 1800 || attempts >= 48 && pending == null) {
            failed = true;
            close();
            return;
        }
        if (pending != null) {
            if (!pending.isDone()) return;
            // A successful result keeps the ticket held. A failed or short check releases it and
            // lets the next tick sample again.
            if (!pending.isCompletedExceptionally()
                    && level.getChunkSource().getChunkNow(held.x(), held.z()) != null) {
                List<BlockPos> positions = groupPositions(level, held.getMiddleBlockX(),
                        held.getMiddleBlockZ(), expedition.members.size());
                if (positions.size() == expedition.members.size()) {
                    result = positions;
                    return;
                }
            }
            close();
            pending = null;
            return;
        }
        attempts++;
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        // The distance ranges from 1 to 1.1 times the set distance; for example, 1000 gives 1000
        // to 1100 blocks.
        double distance = expedition.distance * (1 + level.getRandom().nextDouble() * .1);
        int x = (int) Math.floor(expedition.originX + Math.cos(angle) * distance);
        int z = (int) Math.floor(expedition.originZ + Math.sin(angle) * distance);
        // floorDiv maps negative blocks to the right chunk: x = -1 goes to chunk -1, not 0.
        ChunkPos chunk = new ChunkPos(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        x = chunk.getMiddleBlockX();
        z = chunk.getMiddleBlockZ();
        WorldBorder border = level.getWorldBorder();
        // Rejections here and below return early and use up an attempt without loading any chunk.
        if (!ExpeditionPolicy.validTarget(expedition.originX, expedition.originZ, x, z, expedition.distance,
                border.getMinX(), border.getMaxX(), border.getMinZ(), border.getMaxZ(), 16.0)) return;
        int candidateX = x;
        int candidateZ = z;
        // A point within 1024 blocks of any protected start, or within 16 blocks of any protected
        // area's edge, is rejected.
        if (protectedStarts.stream().anyMatch(s -> Math.hypot(s.x() - candidateX, s.z() - candidateZ) < 1024.0))
            return;
        if (protectedAreas.stream().anyMatch(a -> Math.hypot(a.x() - candidateX, a.z() - candidateZ) < a.radius() + 16.0))
            return;

        held = chunk;
        // The ticket with radius 1 is removed in close using the same radius.
        level.getChunkSource().addTicketWithRadius(Farbound.SEARCH_TICKET, held, 1);
        pending = level.getChunkSource().getChunkFuture(held.x(), held.z(), ChunkStatus.FULL, true);
    }

    /**
     * Tries a 4×4 grid at offsets -3, -1, 1, 3 around (x, z), row by row, and stops once count
     * positions are found. The list may come back shorter, for example with only 2 of 3 if few
     * cells are safe.
     */
    public static List<BlockPos> groupPositions(ServerLevel level, int x, int z, int count) {
        List<BlockPos> result = new ArrayList<>();
        for (int dz = -3; dz <= 3 && result.size() < count; dz += 2) {
            for (int dx = -3; dx <= 3 && result.size() < count; dx += 2) {
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                BlockPos pos = new BlockPos(x + dx, y, z + dz);
                if (safe(level, pos)) result.add(pos);
            }
        }
        return result;
    }

    /**
     * A spot must be inside the border, above the minimum height, and have two blocks of headroom
     * below the maximum. It needs a solid non-leaf block underfoot, no fluids or listed hazards
     * from y-1 to y+2 in the surrounding 3×3, no two-deep air drop in any of those nine columns,
     * and a clear 0.6×1.8 player box.
     */
    public static boolean safe(ServerLevel level, BlockPos pos) {
        if (!level.getWorldBorder().isWithinBounds(pos) || pos.getY() <= level.getMinY()
                || pos.getY() + 2 >= level.getMaxY()) return false;
        BlockState ground = level.getBlockState(pos.below());
        if (!ground.isCollisionShapeFullBlock(level, pos.below()) || ground.is(BlockTags.LEAVES)) return false;
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 2; dy++) {
                    BlockState state = level.getBlockState(pos.offset(dx, dy, dz));
                    if (!state.getFluidState().isEmpty() || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                            || state.is(Blocks.CACTUS) || state.is(Blocks.MAGMA_BLOCK)
                            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                            || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.SWEET_BERRY_BUSH)
                            || state.is(Blocks.WITHER_ROSE)) return false;
                }
                if (level.getBlockState(pos.offset(dx, -2, dz)).isAir()
                        && level.getBlockState(pos.offset(dx, -1, dz)).isAir()) return false;
            }
        }
        return level.noCollision(new AABB(pos.getX() + .2, pos.getY(), pos.getZ() + .2,
                pos.getX() + .8, pos.getY() + 1.8, pos.getZ() + .8));
    }

    /**
     * Returns the anchor if it is safe. Otherwise it checks square rings of radius 1 to 12 at
     * surface height, only the perimeter cells (8 at r = 1), and returns the first safe one, or
     * null if none is found.
     */
    public static BlockPos nearby(ServerLevel level, BlockPos anchor) {
        if (safe(level, anchor)) return anchor;
        for (int r = 1; r <= 12; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            anchor.getX() + dx, anchor.getZ() + dz);
                    BlockPos pos = new BlockPos(anchor.getX() + dx, y, anchor.getZ() + dz);
                    if (safe(level, pos)) return pos;
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        // Setting held to null afterwards makes a second call do nothing.
        if (held != null)
            level.getChunkSource().removeTicketWithRadius(Farbound.SEARCH_TICKET, held, 1);
        held = null;
    }
}
