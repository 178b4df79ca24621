// Stand-in for the game's PlayerEnderChestContainer: a player's 27-slot ender chest.
package net.minecraft.world.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

/**
 * A bare array of 27 slots, without the game's change listeners or active chest.
 */
public class PlayerEnderChestContainer {
    private final ItemStack[] items = new ItemStack[27];

    public PlayerEnderChestContainer() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }
}
