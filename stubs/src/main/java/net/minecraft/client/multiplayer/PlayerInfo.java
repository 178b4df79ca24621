// Stand-in for the game's PlayerInfo: a tab-list entry of a player on the server.
package net.minecraft.client.multiplayer;

import java.util.UUID;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;

public class PlayerInfo {
    private final PlayerSkin skin;

    /** The skin names a texture that no resource provides, so it is drawn as a plain square. */
    public PlayerInfo(UUID uuid) {
        skin = new PlayerSkin(new ClientAsset.Texture(Identifier.fromNamespaceAndPath("minecraft", "skins/" + uuid)));
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
