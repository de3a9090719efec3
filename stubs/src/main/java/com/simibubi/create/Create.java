// Stand-in for Create's mod class: registers only the fluid create:potion, which carries a potion (fluid shells).
package com.simibubi.create;

import com.simibubi.create.content.fluids.potion.PotionFluid;
import java.util.function.Supplier;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("create")
public final class Create {
    private static final DeferredRegister<Fluid> FLUIDS = DeferredRegister.create(Registries.FLUID, "create");
    public static final Supplier<Fluid> POTION = FLUIDS.register("potion", PotionFluid::new);

    public Create(IEventBus modBus) {
        FLUIDS.register(modBus);
    }
}
