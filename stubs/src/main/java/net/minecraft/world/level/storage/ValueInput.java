// Stand-in for the game's ValueInput: a keyed reader of saved data.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

public interface ValueInput {
    /** Decodes the value under key; empty when missing or when decoding fails (then reported). */
    <T> Optional<T> read(String key, Codec<T> codec);

    /** The nested input under key, or an empty one. */
    ValueInput childOrEmpty(String key);

    int getIntOr(String key, int fallback);

    float getFloatOr(String key, float fallback);

    String getStringOr(String key, String fallback);
}
