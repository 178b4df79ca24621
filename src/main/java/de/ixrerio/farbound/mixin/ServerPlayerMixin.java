package de.ixrerio.farbound.mixin;

import de.ixrerio.farbound.Farbound;
import de.ixrerio.farbound.PlayerVault;
import de.ixrerio.farbound.VaultCarrier;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Persists Farbound's vault data inside the player's save data and lets the
 * service veto teleports and replace the respawn transition.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin implements VaultCarrier {
    /**
     * Starts as an empty tag so a player whose save data was never read still has a document to
     * work with.
     */
    @Unique private CompoundTag farbound$stored = new CompoundTag();

    /** Returns the vault document. */
    @Override public CompoundTag farbound$vault() { return farbound$stored; }
    /** Replaces the vault document. */
    @Override public void farbound$vault(CompoundTag tag) { farbound$stored = tag; }

    /** Loads the vault document from the player's save data. */
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void farbound$load(ValueInput input, CallbackInfo ci) {
        // A missing key yields a fresh empty tag, which replaces any earlier document rather than
        // merging into it.
        farbound$stored = input.read(PlayerVault.KEY, CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }

    /** Writes the vault document to the player's save data when it is not empty. */
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void farbound$save(ValueOutput output, CallbackInfo ci) {
        // An empty document writes no key; on the next load its absence becomes an empty tag
        // again, so the round trip keeps the same data.
        if (!farbound$stored.isEmpty()) output.store(PlayerVault.KEY, CompoundTag.CODEC, farbound$stored);
    }

    /** Cancels a transition-based teleport into a level the service disallows. */
    @Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;", at = @At("HEAD"), cancellable = true)
    private void farbound$portal(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> cir) {
        // Null is the value this teleport returns when cancelled, so callers see that no teleport
        // happened.
        if (Farbound.service != null && !Farbound.service.dimensionAllowed((ServerPlayer) (Object) this, transition.newLevel())) cir.setReturnValue(null);
    }

    /** Cancels a coordinate teleport into a level the service disallows. */
    @Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z", at = @At("HEAD"), cancellable = true)
    private void farbound$teleport(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yaw, float pitch, boolean passengers, CallbackInfoReturnable<Boolean> cir) {
        // False reports that the teleport did not happen.
        if (Farbound.service != null && !Farbound.service.dimensionAllowed((ServerPlayer) (Object) this, level)) cir.setReturnValue(false);
    }

    /** Lets the service replace the computed respawn transition. */
    @Inject(method = "findRespawnPositionAndUseSpawnBlock", at = @At("RETURN"), cancellable = true)
    private void farbound$respawn(boolean consumeItem, TeleportTransition.PostTeleportTransition postTeleport, CallbackInfoReturnable<TeleportTransition> cir) {
        // Runs at RETURN so the service gets vanilla's computed transition, and whatever the
        // service returns is used in its place.
        if (Farbound.service != null) cir.setReturnValue(Farbound.service.respawn((ServerPlayer) (Object) this, cir.getReturnValue(), postTeleport));
    }
}
