// Stand-in for the game's TagValueOutput: a ValueOutput that builds a CompoundTag through codecs.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/**
 * Writes values into one CompoundTag; child reuses or creates a nested compound under the key and
 * adds that key to a dotted path, which shows up only when a codec throws in store.
 */
public class TagValueOutput implements ValueOutput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;
    private final String path;

    private TagValueOutput(ProblemReporter reporter, CompoundTag tag, String path) {
        this.reporter = reporter;
        this.tag = tag;
        this.path = path;
    }

    /** The lookup is accepted for the game's signature; the stand-in's codecs need no registry context. */
    public static TagValueOutput createWithContext(ProblemReporter reporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(reporter, new CompoundTag(), "");
    }

    /** The tag written so far (the live tag, not a copy). */
    public CompoundTag buildResult() {
        return tag;
    }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = tag.getCompound(key).orElseGet(() -> {
            CompoundTag created = new CompoundTag();
            tag.put(key, created);
            return created;
        });
        return new TagValueOutput(reporter, child, path + key + ".");
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        try {
            tag.put(key, codec.encode(value));
        } catch (RuntimeException e) {
            reporter.report("Failed to encode " + path + key + ": " + e.getMessage());
        }
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) {
        if (value != null) store(key, codec, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        tag.putBoolean(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        tag.putInt(key, value);
    }

    @Override
    public void putFloat(String key, float value) {
        tag.putFloat(key, value);
    }

    @Override
    public void putString(String key, String value) {
        tag.putString(key, value);
    }
}
