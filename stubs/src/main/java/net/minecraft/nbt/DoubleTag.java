// Stand-in for the game's DoubleTag: an immutable double value.
package net.minecraft.nbt;

public record DoubleTag(double value) implements Tag {
    @Override
    public DoubleTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
