// Stand-in for the game's TagValueInput: a ValueInput that reads a CompoundTag through codecs.
package net.minecraft.world.level.storage;

import java.util.Optional;

import com.mojang.serialization.Codec;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Failures reach the reporter as one message string with a dotted key prefix, where the game
 * passes problem objects and path elements.
 */
public class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final CompoundTag tag;
    private final String path;

    private TagValueInput(ProblemReporter reporter, CompoundTag tag, String path) {
        this.reporter = reporter;
        this.tag = tag;
        this.path = path;
    }

    /** The lookup is accepted for the game's signature; the stand-in's codecs need no registry context. */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider lookup, CompoundTag tag) {
        return new TagValueInput(reporter, tag, "");
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = tag.get(key);
        if (value == null) return Optional.empty();
        try {
            return Optional.of(codec.decode(value));
        } catch (RuntimeException e) {
            reporter.report("Failed to decode " + path + key + ": " + e.getMessage());
            return Optional.empty();
        }
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return new TagValueInput(reporter, tag.getCompound(key).orElseGet(CompoundTag::new), path + key + ".");
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return tag.getIntOr(key, fallback);
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.getFloatOr(key, fallback);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return tag.getStringOr(key, fallback);
    }
}
