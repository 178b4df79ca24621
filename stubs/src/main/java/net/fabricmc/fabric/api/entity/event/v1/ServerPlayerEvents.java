// Stand-in for the Fabric API's ServerPlayerEvents: player join and player copy (respawn) callbacks.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric's respawn and death events are absent here.
 */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class,
            listeners -> player -> {
                for (Join l : listeners) l.onJoin(player);
            });
    public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class,
            listeners -> (oldPlayer, newPlayer, alive) -> {
                for (CopyFrom l : listeners) l.copyFromPlayer(oldPlayer, newPlayer, alive);
            });

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive);
    }
}
