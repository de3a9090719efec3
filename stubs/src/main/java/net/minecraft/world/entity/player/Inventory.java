// Stand-in for Minecraft's Inventory: a player's 36 slots, merging equal stacks.
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SIZE = 36;
    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected;

    public Inventory() {
        java.util.Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return SIZE;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack getSelected() {
        return items[selected];
    }

    /** Adds as much of the stack as fits; returns whether all of it did. */
    public boolean add(ItemStack stack) {
        // Merges from slot 0 on; Minecraft tries the selected slot and offhand first.
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (!items[i].isEmpty() && ItemStack.isSameItemSameComponents(items[i], stack)) {
                int moved = Math.min(stack.getCount(), items[i].getMaxStackSize() - items[i].getCount());
                items[i].grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < SIZE && !stack.isEmpty(); i++) {
            if (items[i].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items[i] = stack.copyWithCount(moved);
                stack.shrink(moved);
            }
        }
        // An empty stack gives true here; Minecraft's add returns false for it.
        return stack.isEmpty();
    }

    public int countItem(net.minecraft.world.item.Item item) {
        int count = 0;
        for (ItemStack stack : items) if (stack.is(item)) count += stack.getCount();
        return count;
    }
}
