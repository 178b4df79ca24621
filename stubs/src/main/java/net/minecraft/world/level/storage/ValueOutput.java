// Stand-in for the game's ValueOutput: a keyed writer of saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    /** A nested output written under key. */
    ValueOutput child(String key);

    /** Encodes value under key; a failure is reported, not thrown, and writes nothing. */
    <T> void store(String key, Codec<T> codec, T value);

    /** Like store, but writes nothing for null. */
    <T> void storeNullable(String key, Codec<T> codec, T value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    void putFloat(String key, float value);

    void putString(String key, String value);
}
