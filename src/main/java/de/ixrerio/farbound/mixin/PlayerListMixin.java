/*
 * Two head injections into PlayerList consult the static Farbound.service and do nothing while it
 * is null. A respawn hands back the original player when the service is not ready. A login is
 * disconnected when the service reports a problem string for the joining player.
 */
package de.ixrerio.farbound.mixin;

import de.ixrerio.farbound.Farbound;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps the original player when the service is not ready for a respawn and
 * disconnects logins whose profile the service reports a problem for.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    @Inject(method = "respawn", at = @At("HEAD"), cancellable = true)
    private void farbound$holdUnsafeRespawn(ServerPlayer original, boolean keepAllPlayerData, Entity.RemovalReason reason, CallbackInfoReturnable<ServerPlayer> cir) {
        // Setting the return value cancels respawn before vanilla builds a replacement player, so
        // the caller keeps the original object.
        if (Farbound.service != null && !Farbound.service.respawnReady(original)) cir.setReturnValue(original);
    }

    @Inject(method = "placeNewPlayer", at = @At("HEAD"), cancellable = true)
    private void farbound$checkBeforeRelease(Connection connection, ServerPlayer player, CommonListenerCookie cookie, CallbackInfo ci) {
        if (Farbound.service == null) return;
        // A null result lets the login proceed; the problem text goes only to the log, not to the
        // player.
        String problem = Farbound.service.loginProblem(player);
        if (problem != null) {
            Farbound.LOG.error("Farbound login blocked for {}: {}", player.getUUID(), problem);
            connection.disconnect(Component.literal("Farbound: Profile reconciliation required. Contact the server operator."));
            // Cancelling stops placement into the world once the disconnect has been issued.
            ci.cancel();
        }
    }
}
