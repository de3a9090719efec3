/*
 * Registers the ambush:faction_call data component, which holds a FactionCallComponent. It is
 * saved with its codec, sent to clients with its stream codec, and has its encoding cached.
 * register must be called with the mod event bus before FACTION_CALL resolves.
 */
package com.cydeto.ambush;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

final class AmbushDataComponents {
  static final DeferredRegister.DataComponents COMPONENTS =
      DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "ambush");

  static final DeferredHolder<DataComponentType<?>, DataComponentType<FactionCallComponent>>
      FACTION_CALL =
          COMPONENTS.registerComponentType(
              "faction_call",
              builder ->
                  builder
                      .persistent(FactionCallComponent.CODEC)
                      .networkSynchronized(FactionCallComponent.STREAM_CODEC)
                      .cacheEncoding());

  static void register(final IEventBus modBus) {
    COMPONENTS.register(modBus);
  }
}
