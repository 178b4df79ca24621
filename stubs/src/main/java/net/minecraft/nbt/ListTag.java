// Stand-in for the game's ListTag: an ordered, mutable list of tags (no nulls), deep copy and equality.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Backs the list with an ArrayList through AbstractList, rejects null on set and add, and
 * deep-copies each element in copy.
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();

    public ListTag() {
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return items.set(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public void add(int index, Tag tag) {
        items.add(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : items) copy.items.add(tag.copy());
        return copy;
    }

    @Override
    public String toString() {
        return items.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
