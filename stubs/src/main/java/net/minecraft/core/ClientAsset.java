// Stand-in for the game's ClientAsset: client-side assets such as skin textures.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    /** A texture, named by the path of its image (assets/<namespace>/<path> on the class path). */
    record Texture(Identifier texturePath) implements ClientAsset {
    }
}
