// Stand-in for the game's CompoundTag: string keys to typed tags, deep copy and deep equality.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import com.mojang.serialization.Codec;

public class CompoundTag implements Tag {
    /** Encodes and decodes a compound as a detached copy. */
    public static final Codec<CompoundTag> CODEC = Codec.of(CompoundTag::copy, tag -> {
        if (tag instanceof CompoundTag compound) return compound.copy();
        throw new IllegalArgumentException("Not a compound: " + tag);
    });
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9_.+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    /** Stores the given tag object under key; returns the tag it replaced, or null. */
    public Tag put(String key, Tag tag) {
        return tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    public void putString(String key, String value) {
        put(key, new StringTag(value));
    }

    public void putInt(String key, int value) {
        put(key, new IntTag(value));
    }

    public void putBoolean(String key, boolean value) {
        put(key, new ByteTag(value));
    }

    public void putFloat(String key, float value) {
        put(key, new FloatTag(value));
    }

    /** The stored tag itself (not a copy), or null. */
    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public Tag remove(String key) {
        return tags.remove(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(tags.keySet());
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof StringTag t ? t.value() : fallback;
    }

    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof IntTag t ? t.value() : fallback;
    }

    public boolean getBooleanOr(String key, boolean fallback) {
        return tags.get(key) instanceof ByteTag t ? t.value() : fallback;
    }

    public float getFloatOr(String key, float fallback) {
        return tags.get(key) instanceof FloatTag t ? t.value() : fallback;
    }

    /** The stored compound itself (not a copy); empty when missing or not a compound. */
    public Optional<CompoundTag> getCompound(String key) {
        return tags.get(key) instanceof CompoundTag t ? Optional.of(t) : Optional.empty();
    }

    /** The stored list itself (not a copy); empty when missing or not a list. */
    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("{");
        tags.forEach((key, tag) -> {
            if (b.length() > 1) b.append(',');
            b.append(PLAIN_KEY.matcher(key).matches() ? key : StringTag.quote(key)).append(':').append(tag);
        });
        return b.append('}').toString();
    }
}
