// Stand-in for the game's MobEffectInstance: an effect id with duration (ticks) and amplifier.
package net.minecraft.world.effect;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.Identifier;

/**
 * Keeps only an id string, a duration and an amplifier, where the game's effect instance holds a
 * registered effect plus ambient, particle and icon flags.
 */
public final class MobEffectInstance {
    /** Encodes as {id:"ns:path",duration:N,amplifier:N}. */
    public static final Codec<MobEffectInstance> CODEC = Codec.of(effect -> {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", effect.effectId);
        tag.putInt("duration", effect.duration);
        tag.putInt("amplifier", effect.amplifier);
        return tag;
    }, tag -> {
        if (!(tag instanceof CompoundTag c) || !(c.get("id") instanceof StringTag id)
                || !(c.get("duration") instanceof IntTag duration) || !(c.get("amplifier") instanceof IntTag amplifier)) {
            throw new IllegalArgumentException("Not an effect: " + tag);
        }
        return new MobEffectInstance(id.value(), duration.value(), amplifier.value());
    });

    private final String effectId;
    private final int duration;
    private final int amplifier;

    /** An id without namespace gets "minecraft"; the amplifier is 0..255, the duration -1 (infinite) or more. */
    public MobEffectInstance(String effectId, int duration, int amplifier) {
        if (amplifier < 0 || amplifier > 255) throw new IllegalArgumentException("Amplifier out of range: " + amplifier);
        if (duration < -1) throw new IllegalArgumentException("Duration out of range: " + duration);
        this.effectId = Identifier.parse(effectId).toString();
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effectId, other.duration, other.amplifier);
    }

    public String effectId() {
        return effectId;
    }

    public int duration() {
        return duration;
    }

    @Override
    public String toString() {
        return effectId + " x " + (amplifier + 1) + ", Duration: " + duration;
    }
}
