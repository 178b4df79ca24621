// Stand-in for the game's NbtAccounter: the read size limit for NbtIo (only "unlimited" is used).
package net.minecraft.nbt;

public final class NbtAccounter {
    private static final NbtAccounter UNLIMITED = new NbtAccounter();

    private NbtAccounter() {
    }

    public static NbtAccounter unlimitedHeap() {
        return UNLIMITED;
    }
}
