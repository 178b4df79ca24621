// Stand-in for the game's DamageSource: what hurt an entity.
package net.minecraft.world.damagesource;

public record DamageSource(String type) {
}
