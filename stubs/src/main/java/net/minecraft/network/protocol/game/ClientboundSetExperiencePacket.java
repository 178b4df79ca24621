// Stand-in for the game's ClientboundSetExperiencePacket: the player's XP bar, level and total.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetExperiencePacket(float progress, int total, int level) implements Packet<Object> {
}
