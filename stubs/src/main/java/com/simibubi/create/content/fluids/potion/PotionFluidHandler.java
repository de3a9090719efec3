// Stand-in for Create's PotionFluidHandler: a potion as an amount of the create:potion fluid carrying it.
package com.simibubi.create.content.fluids.potion;

import com.simibubi.create.Create;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.alchemy.PotionContents;
import net.neoforged.neoforge.fluids.FluidStack;

public final class PotionFluidHandler {
    private PotionFluidHandler() {
    }

    /**
     * The bottle is ignored in this stub, unlike Create, which records the bottle type on the
     * stack.
     */
    public static FluidStack getFluidFromPotion(PotionContents contents, PotionFluid.BottleType bottle, int amount) {
        FluidStack fluid = new FluidStack(Create.POTION.get(), amount);
        fluid.set(DataComponents.POTION_CONTENTS, contents);
        return fluid;
    }
}
