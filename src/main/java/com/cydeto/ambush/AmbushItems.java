/*
 * Registers two uncommon horn items that stack to one: villager_horn and piglin_horn. Each is a
 * FactionHornItem bound to the ambush:villager or ambush:piglin faction id. The faction ids are
 * public constants so other code can match the same factions. ITEMS must be registered on the mod
 * event bus through register before either DeferredItem resolves.
 */
package com.cydeto.ambush;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Rarity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

final class AmbushItems {
  static final ResourceLocation VILLAGER_FACTION =
      ResourceLocation.fromNamespaceAndPath("ambush", "villager");
  static final ResourceLocation PIGLIN_FACTION =
      ResourceLocation.fromNamespaceAndPath("ambush", "piglin");
  static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("ambush");
  static final DeferredItem<FactionHornItem> VILLAGER_HORN =
      ITEMS.registerItem(
          "villager_horn",
          properties ->
              new FactionHornItem(
                  properties.stacksTo(1).rarity(Rarity.UNCOMMON), VILLAGER_FACTION));
  static final DeferredItem<FactionHornItem> PIGLIN_HORN =
      ITEMS.registerItem(
          "piglin_horn",
          properties ->
              new FactionHornItem(
                  properties.stacksTo(1).rarity(Rarity.UNCOMMON), PIGLIN_FACTION));

  static void register(final IEventBus modBus) {
    ITEMS.register(modBus);
  }
}
