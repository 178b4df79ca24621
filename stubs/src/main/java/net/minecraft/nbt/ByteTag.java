// Stand-in for the game's ByteTag, used for booleans: an immutable true/false value.
package net.minecraft.nbt;

public record ByteTag(boolean value) implements Tag {
    @Override
    public ByteTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value ? "1b" : "0b";
    }
}
