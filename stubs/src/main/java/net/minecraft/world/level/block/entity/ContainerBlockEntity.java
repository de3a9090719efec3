// Stand-in for the game's container block entities (chest, barrel, dispenser): a fixed number of item slots.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ContainerBlockEntity extends BlockEntity implements Container {
    private final ItemStack[] items;

    public ContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Stored as given; the game also clamps the count to the slot's stack limit and calls
        // setChanged.
        items[slot] = stack;
    }

    /** Reads the {@code Items} list ({@code Slot}, {@code id}, {@code count}), as ContainerHelper.loadAllItems does. */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        clearContent();
        ListTag list = tag.getList("Items", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            int slot = list.getCompound(i).getByte("Slot") & 255;
            if (slot < items.length) items[slot] = ItemStack.CODEC.parse(NbtOps.INSTANCE, list.getCompound(i)).result().orElse(ItemStack.EMPTY);
        }
    }

    @Override
    public void clearContent() {
        Arrays.fill(items, ItemStack.EMPTY);
    }
}
