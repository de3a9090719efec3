// Stand-in for Pillager Guns' GunAttackGoal: a pillager holding a pillagerguns gun turns toward its target's eyes and
// fires a bullet (an arrow) at them every 30 ticks within 24 blocks.
package com.aero.pillagerguns.ai;

import java.util.EnumSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.projectile.Arrow;

public class GunAttackGoal extends Goal {
    private final Pillager mob;
    private int cooldown;

    public GunAttackGoal(Pillager mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        return mob.getTarget() != null && mob.getTarget().isAlive()
                && "pillagerguns".equals(BuiltInRegistries.ITEM.getKey(mob.getMainHandItem().getItem()).getNamespace());
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        double dx = target.getX() - mob.getX();
        double dy = target.getEyeY() - mob.getEyeY();
        double dz = target.getZ() - mob.getZ();
        mob.getLookControl().setLookAt(mob.getX() + dx, mob.getEyeY() + dy, mob.getZ() + dz);
        if (--cooldown > 0 || dx * dx + dy * dy + dz * dz > 24 * 24) return;
        cooldown = 30;
        Arrow bullet = EntityType.ARROW.create(mob.level());
        bullet.moveTo(mob.getX(), mob.getEyeY() - 0.1, mob.getZ(), 0.0F, 0.0F);
        bullet.setOwner(mob);
        bullet.shoot(dx, dy, dz, 3.0F, 0.0F);
        mob.level().addFreshEntity(bullet);
    }
}
