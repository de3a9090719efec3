// Stand-in for NeoForge's FluidTank: one fluid up to a capacity; its NBT keeps the fluid's id, amount and potion.
package net.neoforged.neoforge.fluids.capability.templates;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidTank implements IFluidHandler {
    private final int capacity;
    private FluidStack fluid = FluidStack.EMPTY;

    public FluidTank(int capacity) {
        this.capacity = capacity;
    }

    public FluidStack getFluid() {
        return fluid;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Only the fluid is compared here; NeoForge's tank also refuses a resource whose data
        // components differ from those it holds.
        if (resource.isEmpty() || !fluid.isEmpty() && fluid.getFluid() != resource.getFluid()) return 0;
        int filled = Math.min(capacity - fluid.getAmount(), resource.getAmount());
        if (action.execute() && filled > 0) fluid = resource.copyWithAmount(fluid.getAmount() + filled);
        return filled;
    }

    public CompoundTag writeToNBT(HolderLookup.Provider registries, CompoundTag tag) {
        if (!fluid.isEmpty()) {
            CompoundTag stack = new CompoundTag();
            stack.putString("id", BuiltInRegistries.FLUID.getKey(fluid.getFluid()).toString());
            stack.putInt("amount", fluid.getAmount());
            PotionContents potion = fluid.get(DataComponents.POTION_CONTENTS);
            if (potion != null) potion.potion().ifPresent(held -> stack.putString("potion", held.getRegisteredName()));
            tag.put("Fluid", stack);
        }
        return tag;
    }
}
