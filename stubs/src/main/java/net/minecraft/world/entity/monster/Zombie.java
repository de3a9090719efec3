// Stand-in for Minecraft's Zombie: a melee monster (also used for the other melee kinds here).
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineAttributes() {
        setBaseAttribute(Attributes.FOLLOW_RANGE, 35.0);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, 0.23);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 3.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
        // Minecraft's zombie also hunts villagers and iron golems; here Monster's targets alone
        // apply.
        super.registerGoals();
    }
}
