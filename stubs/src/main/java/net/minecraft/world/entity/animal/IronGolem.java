// Stand-in for Minecraft's IronGolem: a strong melee defender.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.level.Level;

public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineAttributes() {
        setBaseAttribute(Attributes.MAX_HEALTH, 100.0);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 15.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.0, true));
        // Only hurt-by targeting here; Minecraft's golem also seeks out hostile mobs and defends
        // villagers.
        targetSelector.addGoal(2, new HurtByTargetGoal(this));
    }
}
