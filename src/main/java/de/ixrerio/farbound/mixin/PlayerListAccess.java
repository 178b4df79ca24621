package de.ixrerio.farbound.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes PlayerList's per-player save method. */
@Mixin(PlayerList.class)
public interface PlayerListAccess {
    /** Invokes PlayerList's save for the given player. */
    @Invoker("save")
    void farbound$save(ServerPlayer player);
}
