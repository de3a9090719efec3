// Stand-in for Minecraft's RangedBowAttackGoal: keeps in range and shoots the target.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;

public class RangedBowAttackGoal<T extends Monster & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int attackTime = -1;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // This stub does not require the mob to hold a bow, unlike Minecraft's goal.
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
        attackTime = -1;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        boolean seen = mob.getSensing().hasLineOfSight(target);
        double distance = mob.distanceToSqr(target);
        if (distance > attackRadiusSqr * 0.75 || !seen) mob.getNavigation().moveTo(target, speedModifier);
        else mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        mob.setAggressive(true);
        if (--attackTime <= 0 && seen && distance <= attackRadiusSqr) {
            // This stub fires at once at full power; Minecraft's goal draws the bow with
            // startUsingItem, sets the shot's power from the draw time, and strafes.
            mob.performRangedAttack(target, 1.0F);
            attackTime = attackIntervalMin;
        }
    }
}
