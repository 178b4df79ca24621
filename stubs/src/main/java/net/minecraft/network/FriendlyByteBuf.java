// Stand-in for the game's FriendlyByteBuf: a growable byte buffer with VarInts and UTF-8 strings.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** Every read failure (too few bytes, bad VarInt, over-long string) throws IllegalArgumentException. */
public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    public FriendlyByteBuf() {
        data = new byte[64];
    }

    /** A buffer whose readable bytes are a copy of bytes. */
    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = bytes.length;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeRaw((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeRaw(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = readRaw();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalArgumentException("VarInt too big");
    }

    /** VarInt byte length, then the UTF-8 bytes. */
    public FriendlyByteBuf writeUtf(String value) {
        return writeByteArray(value.getBytes(StandardCharsets.UTF_8));
    }

    /** Fails when the string is longer than maxChars characters. */
    public String readUtf(int maxChars) {
        int length = readVarInt();
        if (length < 0) throw new IllegalArgumentException("Negative string length " + length);
        if ((long) length > (long) maxChars * 3) {
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxChars * 3 + ")");
        }
        String value = new String(readBytes(length), StandardCharsets.UTF_8);
        if (value.length() > maxChars) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxChars + ")");
        }
        return value;
    }

    /** VarInt length, then the bytes. */
    public FriendlyByteBuf writeByteArray(byte[] bytes) {
        writeVarInt(bytes.length);
        ensure(bytes.length);
        System.arraycopy(bytes, 0, data, writerIndex, bytes.length);
        writerIndex += bytes.length;
        return this;
    }

    public int readableBytes() {
        return writerIndex - readerIndex;
    }

    /** The bytes not read yet (for a fresh buffer: everything written). */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(data, readerIndex, writerIndex);
    }

    private byte[] readBytes(int length) {
        if (length > readableBytes()) throw new IllegalArgumentException("Needs " + length + " bytes, " + readableBytes() + " left");
        byte[] bytes = Arrays.copyOfRange(data, readerIndex, readerIndex + length);
        readerIndex += length;
        return bytes;
    }

    private void writeRaw(int b) {
        ensure(1);
        data[writerIndex++] = (byte) b;
    }

    private int readRaw() {
        if (readerIndex >= writerIndex) throw new IllegalArgumentException("No bytes left to read");
        return data[readerIndex++] & 0xFF;
    }

    private void ensure(int extra) {
        if (writerIndex + extra > data.length) data = Arrays.copyOf(data, Math.max(data.length * 2, writerIndex + extra));
    }
}
