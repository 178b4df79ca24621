// Stand-in for the game's NBT Tag: a typed value with value equality.
package net.minecraft.nbt;

public interface Tag {
    /** A deep copy (scalar tags are immutable and return themselves). */
    Tag copy();
}
