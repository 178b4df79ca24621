// Stand-in for the game's ServerChunkCache: chunk tickets and chunk loading of one level, advanced tick by tick.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<ChunkPos, LevelChunk> loaded = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Request> requests = new ArrayList<>();

    private static final class Ticket {
        final TicketType type;
        final ChunkPos pos;
        final int radius;
        long ticksLeft;

        Ticket(TicketType type, ChunkPos pos, int radius) {
            this.type = type;
            this.pos = pos;
            this.radius = radius;
            this.ticksLeft = type.timeout();
        }
    }

    private record Request(ChunkPos pos, CompletableFuture<LevelChunk> future) {
    }

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** Holds the chunks within radius of pos; they load on the next tick. */
    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.add(new Ticket(type, pos, radius));
    }

    /** Releases one ticket of this type, position and radius (nothing happens when none is held). */
    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.type == type && t.pos.equals(pos) && t.radius == radius) {
                it.remove();
                return;
            }
        }
    }

    /**
     * A future for the chunk at FULL status: done at once when the chunk is loaded, otherwise completed by a later
     * tick (load = true) or failed at once (load = false).
     */
    public CompletableFuture<LevelChunk> getChunkFuture(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        LevelChunk chunk = loaded.get(pos);
        if (chunk != null) return CompletableFuture.completedFuture(chunk);
        if (!load) return CompletableFuture.failedFuture(new IllegalStateException("Chunk " + pos + " is not loaded"));
        CompletableFuture<LevelChunk> future = new CompletableFuture<>();
        requests.add(new Request(pos, future));
        return future;
    }

    /** The loaded chunk, or null; never loads. */
    public LevelChunk getChunkNow(int x, int z) {
        return loaded.get(new ChunkPos(x, z));
    }

    /** One tick: ages tickets (dropping expired ones), loads ticketed chunks and completes the earlier requests. */
    void tick() {
        for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
            Ticket t = it.next();
            if (t.type.timeout() > 0 && --t.ticksLeft <= 0) it.remove();
        }
        for (Ticket t : tickets) {
            for (int dx = -t.radius; dx <= t.radius; dx++) {
                for (int dz = -t.radius; dz <= t.radius; dz++) load(new ChunkPos(t.pos.x() + dx, t.pos.z() + dz));
            }
        }
        List<Request> due = new ArrayList<>(requests);
        requests.clear();
        for (Request r : due) r.future.complete(load(r.pos));
    }

    private LevelChunk load(ChunkPos pos) {
        return loaded.computeIfAbsent(pos, p -> new LevelChunk());
    }

    /** The held tickets, one line each, e.g. "farbound:search at [3, -7] radius 1 (2399 ticks left)". */
    public List<String> describeTickets() {
        List<String> lines = new ArrayList<>();
        for (Ticket t : tickets) {
            Identifier id = BuiltInRegistries.TICKET_TYPE.getKey(t.type);
            lines.add((id == null ? "unregistered" : id.toString()) + " at " + t.pos + " radius " + t.radius
                    + (t.type.timeout() > 0 ? " (" + t.ticksLeft + " ticks left)" : ""));
        }
        return lines;
    }
}
