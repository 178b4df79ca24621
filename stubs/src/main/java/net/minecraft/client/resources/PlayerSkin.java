// Stand-in for the game's PlayerSkin: the textures of a player's skin.
package net.minecraft.client.resources;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
