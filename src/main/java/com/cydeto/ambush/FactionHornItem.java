/*
 * A horn item that plays the horn-tooting use animation for 40 ticks and carries a faction id
 * fixed at construction; the constructor refuses null, so defaultFaction never returns null.
 */
package com.cydeto.ambush;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/**
 * A horn item bound to a default faction.
 */
final class FactionHornItem extends Item {
    private final ResourceLocation defaultFaction;

    FactionHornItem(Properties properties, ResourceLocation defaultFaction) {
        super(properties);
        if (defaultFaction == null)
            throw new IllegalArgumentException("Faction horn requires a default faction");
        this.defaultFaction = defaultFaction;
    }

    ResourceLocation defaultFaction() {
        return defaultFaction;
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.TOOT_HORN;
    }

    /**
     * 40 ticks is two seconds at the normal 20 ticks per second.
     */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 40;
    }
}
