/*
 * Checks a container loot rule's slot list and writes it into a Container. fill plans every write
 * first, using each item's registry stack size, and clears or writes only after every slot fits,
 * so a bad entry leaves the container untouched.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Strict container loot schema and placement planning. */
final class ContainerLootContract {
  record SlotWrite(int slot, String item, int count) {}

  /**
   * Throws IllegalArgumentException when a slot index is at or beyond size or a count exceeds
   * maxStack. The rule must contain slots, because validate accepts a rule without them.
   */
  static List<SlotWrite> plan(
      JsonObject rule, int size, ToIntFunction<String> maxStack) {
    validate(rule);
    List<SlotWrite> result = new ArrayList<>();
    for (JsonElement raw : rule.getAsJsonArray("slots")) {
      JsonObject slot = raw.getAsJsonObject();
      SlotWrite write = new SlotWrite(
          slot.get("slot").getAsInt(), slot.get("item").getAsString(), slot.get("count").getAsInt());
      if (write.slot() >= size || write.count() > maxStack.applyAsInt(write.item())) {
        throw new IllegalArgumentException("container_loot slot does not fit target inventory: " + slot);
      }
      result.add(write);
    }
    return List.copyOf(result);
  }

  static void validate(JsonObject rule) {
    // A rule without slots passes, and no other key is checked here.
    if (!rule.has("slots")) return;
    if (!rule.get("slots").isJsonArray()) throw new JsonParseException("container_loot.slots must be an array");
    Set<Integer> seen = new HashSet<>();
    for (JsonElement raw : rule.getAsJsonArray("slots")) {
      JsonObject slot = raw.getAsJsonObject();
      int index = slot.get("slot").getAsInt();
      int count = slot.get("count").getAsInt();
      // Rejects negative or repeated indexes and counts outside 1..64; the upper bound on an index
      // is left to plan.
      if (index < 0 || !seen.add(index) || count < 1 || count > 64)
        throw new JsonParseException("invalid or duplicate container slot");
      ResourceLocation.parse(slot.get("item").getAsString());
    }
  }

  /**
   * Plans every slot first, then writes the assignments to one target Container.
   *
   * @return whether the rule contained slot assignments
   */
  static boolean fill(Container container, JsonObject rule) {
    if (!rule.has("slots")) return false;
    // An unknown item id gives a max stack of 0, so any count of 1 or more fails planning.
    List<SlotWrite> writes = plan(rule, container.getContainerSize(), item -> {
      ResourceLocation id = ResourceLocation.parse(item);
      return BuiltInRegistries.ITEM.containsKey(id)
          ? new ItemStack(BuiltInRegistries.ITEM.get(id)).getMaxStackSize() : 0;
    });
    // Clearing happens only after planning succeeded.
    if (rule.has("replace_existing") && rule.get("replace_existing").getAsBoolean())
      container.clearContent();
    for (SlotWrite write : writes)
      container.setItem(write.slot(), new ItemStack(
          BuiltInRegistries.ITEM.get(ResourceLocation.parse(write.item())), write.count()));
    container.setChanged();
    return true;
  }

  private ContainerLootContract() {}
}
