// Stand-in for the game's FloatTag: an immutable float value.
package net.minecraft.nbt;

public record FloatTag(float value) implements Tag {
    @Override
    public FloatTag copy() {
        return this;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
