// Stand-in for Create Big Cannons' CBCDataComponents: a shell's fuze, a fuze's timer and detonation distance, a fluid
// shell's content and a cartridge's power.
package rbasamoyai.createbigcannons.index;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class CBCDataComponents {
    private static final DeferredRegister<DataComponentType<?>> TYPES = DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "createbigcannons");

    public static final DataComponentType<ItemContainerContents> FUZE = register("fuze", DataComponentType.<ItemContainerContents>builder().build());
    public static final DataComponentType<Integer> FUZE_TIMER = register("fuze_timer", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DataComponentType<Integer> DETONATION_DISTANCE = register("detonation_distance", DataComponentType.<Integer>builder().persistent(Codec.INT).build());
    public static final DataComponentType<CustomData> FLUID_CONTENT = register("fluid_content", DataComponentType.<CustomData>builder().build());
    public static final DataComponentType<Integer> POWER = register("power", DataComponentType.<Integer>builder().persistent(Codec.INT).build());

    private static <T> DataComponentType<T> register(String id, DataComponentType<T> type) {
        TYPES.register(id, () -> type);
        return type;
    }

    public static void register(IEventBus modBus) {
        TYPES.register(modBus);
    }

    private CBCDataComponents() {
    }
}
