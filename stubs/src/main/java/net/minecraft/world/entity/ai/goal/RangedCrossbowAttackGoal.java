// Stand-in for Minecraft's RangedCrossbowAttackGoal: keeps in range and fires the crossbow at the target.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.CrossbowAttackMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedCrossbowAttackGoal<T extends Monster & RangedAttackMob & CrossbowAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final float attackRadiusSqr;
    private int attackDelay;

    public RangedCrossbowAttackGoal(T mob, double speedModifier, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // This stub does not require the mob to hold a crossbow, unlike Minecraft's goal.
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean seen = mob.getSensing().hasLineOfSight(target);
        double distance = mob.distanceToSqr(target);
        if (distance > attackRadiusSqr || !seen) mob.getNavigation().moveTo(target, speedModifier);
        else mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        mob.setAggressive(true);
        // This stub fires every 40 ticks with no charging step; Minecraft's goal uses a
        // charge-and-ready cycle through CrossbowAttackMob. Because attackDelay starts at 0, the
        // first shot comes on the first tick.
        if (--attackDelay <= 0 && seen && distance <= attackRadiusSqr) {
            mob.performRangedAttack(target, 1.0F);
            attackDelay = 40;
        }
    }
}
