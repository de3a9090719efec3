// Stand-in for Minecraft's Piglin: a melee monster that, as in the game, spares players in gold (here: through its goals' predicate only).
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class Piglin extends Monster {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineAttributes() {
        setBaseAttribute(Attributes.MAX_HEALTH, 16.0);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, 0.35);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 5.0);
    }

    /**
     * Only retaliates, unlike Minecraft's Piglin, which attacks players lacking gold.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        targetSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal(this));
    }
}
