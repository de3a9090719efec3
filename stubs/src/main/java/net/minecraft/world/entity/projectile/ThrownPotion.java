// Stand-in for Minecraft's ThrownPotion: applies its potion's effects around where it lands.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends Projectile {
    private ItemStack item = new ItemStack(Items.SPLASH_POTION);

    public ThrownPotion(EntityType<? extends ThrownPotion> type, Level level) {
        super(type, level);
    }

    public void setItem(ItemStack item) {
        this.item = item.copy();
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected void onHit(HitResult hit) {
        PotionContents contents = item.get(DataComponents.POTION_CONTENTS);
        if (contents != null) {
            for (LivingEntity living : level().getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(4.0, 2.0, 4.0))) {
                // Each entity in the box gets full durations; Minecraft shortens them with
                // distance and skips those beyond four blocks.
                for (MobEffectInstance effect : contents.getAllEffects()) living.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier()));
            }
        }
        discard();
    }
}
