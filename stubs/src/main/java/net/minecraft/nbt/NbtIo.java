// Stand-in for the game's NbtIo: gzip files of tags in a small binary format of the stand-in's own.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Format: a type byte, then the payload. Types: 1 boolean (byte), 3 int, 4 long, 5 float, 6 double,
 * 8 string (int length + UTF-8), 9 list (int size, then type + payload per element), 10 compound
 * (type + key + payload per entry, ended by type 0). A file holds one compound.
 */
public final class NbtIo {
    private static final int END = 0, BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10;
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    /** Writes the compound to path (replacing it), gzip-compressed. The parent directory must exist. */
    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(path))))) {
            // No root name follows this type byte, unlike the game's format, which writes a name
            // after it.
            out.writeByte(COMPOUND);
            writePayload(out, tag);
        }
    }

    /** Reads back a compound written by writeCompressed. */
    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        // The accounter is ignored, so no read size quota applies, unlike the game's NbtIo.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(path))))) {
            if (in.readByte() != COMPOUND) throw new IOException("Root tag is not a compound: " + path);
            return (CompoundTag) readPayload(in, COMPOUND, 0);
        }
    }

    private static int typeOf(Tag tag) throws IOException {
        return switch (tag) {
            case ByteTag t -> BYTE;
            case IntTag t -> INT;
            case LongTag t -> LONG;
            case FloatTag t -> FLOAT;
            case DoubleTag t -> DOUBLE;
            case StringTag t -> STRING;
            case ListTag t -> LIST;
            case CompoundTag t -> COMPOUND;
            default -> throw new IOException("Cannot write tag type " + tag.getClass().getName());
        };
    }

    private static void writePayload(DataOutputStream out, Tag tag) throws IOException {
        switch (tag) {
            case ByteTag t -> out.writeByte(t.value() ? 1 : 0);
            case IntTag t -> out.writeInt(t.value());
            case LongTag t -> out.writeLong(t.value());
            case FloatTag t -> out.writeFloat(t.value());
            case DoubleTag t -> out.writeDouble(t.value());
            case StringTag t -> writeString(out, t.value());
            case ListTag t -> {
                out.writeInt(t.size());
                for (Tag element : t) {
                    // Every element gets its own type byte, unlike the game's lists, which write
                    // one element type before the size.
                    out.writeByte(typeOf(element));
                    writePayload(out, element);
                }
            }
            case CompoundTag t -> {
                for (String key : t.keySet()) {
                    Tag value = t.get(key);
                    out.writeByte(typeOf(value));
                    writeString(out, key);
                    writePayload(out, value);
                }
                out.writeByte(END);
            }
            default -> throw new IOException("Cannot write tag type " + tag.getClass().getName());
        }
    }

    private static Tag readPayload(DataInputStream in, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Tag nesting deeper than " + MAX_DEPTH);
        return switch (type) {
            case BYTE -> new ByteTag(in.readByte() != 0);
            case INT -> new IntTag(in.readInt());
            case LONG -> new LongTag(in.readLong());
            case FLOAT -> new FloatTag(in.readFloat());
            case DOUBLE -> new DoubleTag(in.readDouble());
            case STRING -> new StringTag(readString(in));
            case LIST -> {
                int size = in.readInt();
                if (size < 0) throw new IOException("Negative list size " + size);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(readPayload(in, in.readByte(), depth + 1));
                yield list;
            }
            case COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (int entry = in.readByte(); entry != END; entry = in.readByte()) {
                    String key = readString(in);
                    compound.put(key, readPayload(in, entry, depth + 1));
                }
                yield compound;
            }
            default -> throw new IOException("Unknown tag type " + type);
        };
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        // An int length and standard UTF-8, unlike the game's unsigned short length with Java's
        // modified UTF-8.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) throw new IOException("Negative string length " + length);
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) throw new EOFException("String cut short");
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
