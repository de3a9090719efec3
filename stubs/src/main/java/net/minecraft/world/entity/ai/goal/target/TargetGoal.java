// Stand-in for Minecraft's TargetGoal: a goal that sets the mob's target.
package net.minecraft.world.entity.ai.goal.target;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;

public abstract class TargetGoal extends Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected LivingEntity targetMob;

    protected TargetGoal(Mob mob, boolean mustSee) {
        this.mob = mob;
        this.mustSee = mustSee;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    protected double getFollowDistance() {
        return mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null) target = targetMob;
        // Unlike Minecraft's TargetGoal, which also drops a target the mob has not seen for a
        // while when mustSee is set, this stub never reads mustSee.
        if (target == null || !target.isAlive() || target.level() != mob.level()) return false;
        double range = getFollowDistance();
        return mob.distanceToSqr(target) <= range * range;
    }

    @Override
    public void start() {
        mob.setTarget(targetMob);
    }

    @Override
    public void stop() {
        mob.setTarget(null);
        targetMob = null;
    }
}
