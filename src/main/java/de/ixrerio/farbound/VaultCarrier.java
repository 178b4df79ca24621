/*
 * Get and set accessors for a player's vault compound, used by PlayerVault through casts.
 */
package de.ixrerio.farbound;

import net.minecraft.nbt.CompoundTag;

public interface VaultCarrier {
    CompoundTag farbound$vault();
    void farbound$vault(CompoundTag vault);
}
