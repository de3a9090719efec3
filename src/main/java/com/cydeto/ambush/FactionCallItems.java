/*
 * Works out which faction an item stack calls. An explicit FACTION_CALL component comes first,
 * then a FactionHornItem's default faction, otherwise null. A stack is a faction call item exactly
 * when that lookup is non-null; the horn animation is judged separately, by use animation.
 */
package com.cydeto.ambush;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

final class FactionCallItems {
    private FactionCallItems() {
    }

    static ResourceLocation faction(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        FactionCallComponent component = stack.get(AmbushDataComponents.FACTION_CALL);
        if (component != null) {
            return component.faction();
        }
        return stack.getItem() instanceof FactionHornItem horn ? horn.defaultFaction() : null;
    }

    static boolean isFactionCallItem(ItemStack stack) {
        return faction(stack) != null;
    }

    static boolean shouldAnimateAsHorn(ItemStack stack) {
        return stack != null && stack.getUseAnimation() == UseAnim.TOOT_HORN;
    }
}
