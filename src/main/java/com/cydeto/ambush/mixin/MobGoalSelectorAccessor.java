/*
 * Gives read access to Mob's goalSelector field: cast any Mob to this interface and call the
 * getter.
 */
package com.cydeto.ambush.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Mob.class)
public interface MobGoalSelectorAccessor {

    @Accessor("goalSelector")
    GoalSelector ambush$getGoalSelector();
}
