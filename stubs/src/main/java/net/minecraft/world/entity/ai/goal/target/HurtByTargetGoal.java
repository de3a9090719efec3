// Stand-in for Minecraft's HurtByTargetGoal: targets whoever last hurt the mob.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;

public class HurtByTargetGoal extends TargetGoal {
    private LivingEntity lastSeenAttacker;

    public HurtByTargetGoal(PathfinderMob mob) {
        super(mob, true);
    }

    @Override
    public boolean canUse() {
        LivingEntity attacker = mob.getLastHurtByMob();
        // In this stub, an attacker that was already targeted once never triggers the goal again;
        // Minecraft compares hurt timestamps, so a repeat hit does.
        if (attacker == null || attacker == lastSeenAttacker || !attacker.isAlive() || mob.isAlliedTo(attacker)) return false;
        targetMob = attacker;
        return true;
    }

    @Override
    public void start() {
        lastSeenAttacker = targetMob;
        super.start();
    }
}
