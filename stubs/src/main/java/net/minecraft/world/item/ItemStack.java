// Stand-in for the game's ItemStack: an item id and a count (no components).
package net.minecraft.world.item;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public final class ItemStack {
    private static final String AIR = "minecraft:air";
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);
    /** Non-empty stacks as {id:"ns:path",count:N}; encoding or decoding an empty stack fails. */
    public static final Codec<ItemStack> CODEC = Codec.of(stack -> {
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty item stack not allowed");
        return encode(stack);
    }, tag -> {
        ItemStack stack = decode(tag);
        if (stack.isEmpty()) throw new IllegalArgumentException("Empty item stack not allowed: " + tag);
        return stack;
    });
    /** Like CODEC, but an empty stack is written as {} and read back as EMPTY. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.of(ItemStack::encode, ItemStack::decode);

    private final String itemId;
    private final int count;

    /** Count 0 or less, or the id minecraft:air, makes an empty stack. An id without namespace gets "minecraft". */
    public ItemStack(String itemId, int count) {
        String id = Identifier.parse(itemId).toString();
        boolean empty = count <= 0 || id.equals(AIR);
        this.itemId = empty ? AIR : id;
        this.count = empty ? 0 : count;
    }

    public String itemId() {
        return itemId;
    }

    public int getCount() {
        return count;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(itemId, count);
    }

    /** Same item and count (all empty stacks match). */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a.itemId.equals(b.itemId) && a.count == b.count;
    }

    private static Tag encode(ItemStack stack) {
        CompoundTag tag = new CompoundTag();
        if (!stack.isEmpty()) {
            tag.putString("id", stack.itemId);
            tag.putInt("count", stack.count);
        }
        return tag;
    }

    private static ItemStack decode(Tag tag) {
        if (!(tag instanceof CompoundTag compound)) throw new IllegalArgumentException("Not an item stack: " + tag);
        if (compound.isEmpty()) return EMPTY;
        String id = compound.getStringOr("id", null);
        int count = compound.getIntOr("count", 0);
        if (id == null) throw new IllegalArgumentException("Item stack without id: " + tag);
        if (count <= 0) throw new IllegalArgumentException("Item stack without a positive count: " + tag);
        return new ItemStack(id, count);
    }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : count + " " + itemId;
    }
}
