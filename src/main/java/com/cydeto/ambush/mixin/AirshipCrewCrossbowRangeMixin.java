/*
 * Widens the crossbow range of tagged mobs: at the head of every RangedCrossbowAttackGoal tick, a
 * mob carrying ambush_airship_aggro has its squared attack radius rewritten from its range tag.
 */
package com.cydeto.ambush.mixin;

import net.minecraft.world.entity.ai.goal.RangedCrossbowAttackGoal;
import net.minecraft.world.entity.monster.Monster;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(RangedCrossbowAttackGoal.class)
public abstract class AirshipCrewCrossbowRangeMixin {
    @Shadow @Final private Monster mob;
    @Shadow @Final @Mutable private float attackRadiusSqr;

    @Inject(method = "tick", at = @At("HEAD"))
    private void ambush$useCrewAttackRange(CallbackInfo ci) {
        if (!(mob instanceof Monster) || !mob.getTags().contains("ambush_airship_aggro")) {
            return;
        }
        // Defaults to 64; the first ambush_aggro_range_ tag sets the range, clamped to 4..512,
        // e.g. ambush_aggro_range_100 gives 100 and a squared radius of 10000. A malformed number
        // keeps 64 but still ends the search.
        double range = 64.0D;
        for (String tag : mob.getTags()) {
            if (tag.startsWith("ambush_aggro_range_")) {
                try {
                    range = Math.max(4.0D, Math.min(512.0D, Double.parseDouble(tag.substring("ambush_aggro_range_".length()))));
                } catch (NumberFormatException ignored) {}
                break;
            }
        }
        this.attackRadiusSqr = (float) (range * range);
    }
}
