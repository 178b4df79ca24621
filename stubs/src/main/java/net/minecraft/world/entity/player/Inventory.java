// Stand-in for the game's Inventory: 36 main/hotbar slots, four armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    /** Main and hotbar slots; hotbar is 0-8. */
    public static final int SIZE = 36;
    /** Vanilla slot indices of the equipment: 36 feet, 37 legs, 38 chest, 39 head, 40 offhand. */
    private static final EquipmentSlot[] EQUIPMENT = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND};

    private final ItemStack[] items = new ItemStack[SIZE];
    private final ItemStack[] equipment = new ItemStack[EQUIPMENT.length];
    private final List<ItemStack> itemList = Arrays.asList(items);
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(equipment, ItemStack.EMPTY);
    }

    /** The 36 main and hotbar slots; index i is slot i (a fixed-size live view). */
    public List<ItemStack> getNonEquipmentItems() {
        return itemList;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Invalid hotbar slot: " + slot);
        selected = slot;
    }

    /** Slots 0-35 are the main inventory, 36-39 armour (feet to head), 40 the offhand. */
    public ItemStack getItem(int slot) {
        return slot < SIZE ? items[slot] : equipment[slot - SIZE];
    }

    public void setItem(int slot, ItemStack stack) {
        ItemStack value = stack == null ? ItemStack.EMPTY : stack;
        if (slot < SIZE) items[slot] = value;
        else equipment[slot - SIZE] = value;
        setChanged();
    }

    public int getContainerSize() {
        return SIZE + EQUIPMENT.length;
    }

    /** The stack in an equipment slot; the main hand is the selected hotbar slot. */
    public ItemStack getEquipment(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? items[selected] : equipment[equipmentIndex(slot)];
    }

    public void setEquipment(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) setItem(selected, stack);
        else setItem(SIZE + equipmentIndex(slot), stack);
    }

    private static int equipmentIndex(EquipmentSlot slot) {
        for (int i = 0; i < EQUIPMENT.length; i++) if (EQUIPMENT[i] == slot) return i;
        throw new IllegalArgumentException("No such equipment slot: " + slot);
    }

    /** Adds a stack: first onto stacks of the same item (up to 64), then into empty slots. Returns what did not fit. */
    public int add(String itemId, int count) {
        int left = count;
        for (int i = 0; i < SIZE && left > 0; i++) {
            if (!items[i].isEmpty() && items[i].itemId().equals(itemId) && items[i].getCount() < 64) {
                int moved = Math.min(left, 64 - items[i].getCount());
                items[i] = new ItemStack(itemId, items[i].getCount() + moved);
                left -= moved;
            }
        }
        for (int i = 0; i < SIZE && left > 0; i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(left, 64);
                items[i] = new ItemStack(itemId, moved);
                left -= moved;
            }
        }
        setChanged();
        return left;
    }

    /** True only when the main slots, the armour and the offhand are all empty. */
    public boolean isEmpty() {
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        for (ItemStack stack : equipment) if (!stack.isEmpty()) return false;
        return true;
    }

    /** Empties every slot, armour and offhand included. */
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
        Arrays.fill(equipment, ItemStack.EMPTY);
        setChanged();
    }

    /** Marks the inventory dirty; the console clients keep no inventory view to refresh. */
    public void setChanged() {
    }
}
