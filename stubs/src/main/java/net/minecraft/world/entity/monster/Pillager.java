// Stand-in for Minecraft's Pillager: a crossbow illager.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Pillager extends AbstractIllager implements CrossbowAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
        setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
    }

    @Override
    protected void defineAttributes() {
        setBaseAttribute(Attributes.MAX_HEALTH, 24.0);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, 0.35);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 5.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(3, new RangedCrossbowAttackGoal<>(this, 1.0, 8.0F));
        super.registerGoals();
    }

    /**
     * Empty here; Minecraft's pillager records the charging state in its synced entity data for
     * its pose.
     */
    @Override
    public void setChargingCrossbow(boolean charging) {
    }

    @Override
    public void performRangedAttack(LivingEntity target, float velocity) {
        shootArrowAt(target);
    }
}
