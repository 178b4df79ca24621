// Stand-in for DataFixerUpper's Codec: converts values to NBT tags and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Both directions throw IllegalArgumentException with a message when the value or tag does not fit. */
public interface Codec<A> {
    /**
     * Decoding needs the exact tag type here, while DataFixerUpper's number codecs over NBT accept
     * any numeric tag and convert it.
     */
    Codec<Integer> INT = of(IntTag::new, tag -> tag instanceof IntTag t ? t.value() : fail("Not an int: " + tag));
    Codec<Long> LONG = of(LongTag::new, tag -> tag instanceof LongTag t ? t.value() : fail("Not a long: " + tag));
    Codec<Float> FLOAT = of(FloatTag::new, tag -> tag instanceof FloatTag t ? t.value() : fail("Not a float: " + tag));
    Codec<Double> DOUBLE = of(DoubleTag::new, tag -> tag instanceof DoubleTag t ? t.value() : fail("Not a double: " + tag));
    Codec<Boolean> BOOL = of(ByteTag::new, tag -> tag instanceof ByteTag t ? t.value() : fail("Not a boolean: " + tag));
    Codec<String> STRING = of(StringTag::new, tag -> tag instanceof StringTag t ? t.value() : fail("Not a string: " + tag));

    /**
     * Unlike DataFixerUpper, which encodes through DynamicOps and returns a DataResult, this stub
     * works only on NBT tags.
     */
    Tag encode(A value);

    A decode(Tag tag);

    /** A list codec keeping order and size; null elements are rejected. */
    default Codec<List<A>> listOf() {
        return of(list -> {
            ListTag tag = new ListTag();
            for (int i = 0; i < list.size(); i++) {
                try {
                    tag.add(encode(list.get(i)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("element " + i + ": " + e.getMessage(), e);
                }
            }
            return tag;
        }, tag -> {
            if (!(tag instanceof ListTag list)) throw new IllegalArgumentException("Not a list: " + tag);
            List<A> values = new ArrayList<>(list.size());
            for (int i = 0; i < list.size(); i++) {
                try {
                    values.add(decode(list.get(i)));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("element " + i + ": " + e.getMessage(), e);
                }
            }
            return values;
        });
    }

    /** A codec from two functions; nulls and any runtime failure become IllegalArgumentException. */
    static <A> Codec<A> of(Function<A, Tag> encoder, Function<Tag, A> decoder) {
        return new Codec<>() {
            @Override
            public Tag encode(A value) {
                if (value == null) throw new IllegalArgumentException("Cannot encode null");
                return checked(encoder, value, "encode");
            }

            @Override
            public A decode(Tag tag) {
                if (tag == null) throw new IllegalArgumentException("Cannot decode a missing tag");
                return checked(decoder, tag, "decode");
            }
        };
    }

    private static <I, O> O checked(Function<I, O> function, I input, String what) {
        O result;
        try {
            result = function.apply(input);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Failed to " + what + " " + input + ": " + e, e);
        }
        if (result == null) throw new IllegalArgumentException("Failed to " + what + " " + input + ": no result");
        return result;
    }

    private static <T> T fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
