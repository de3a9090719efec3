// Stand-in for Minecraft's Monster: a hostile mob that hunts players.
package net.minecraft.world.entity.monster;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /**
     * Minecraft's Monster adds no goals; here every subclass that calls this hunts players.
     */
    @Override
    protected void registerGoals() {
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    /** Shoots an arrow at the target, as skeletons and pillagers do. */
    protected void shootArrowAt(LivingEntity target) {
        Arrow arrow = new Arrow(EntityType.ARROW, level());
        arrow.setOwner(this);
        arrow.setPos(getX(), getEyeY() - 0.1, getZ());
        Vec3 at = new Vec3(target.getX(), target.getY(0.3333), target.getZ());
        // A mob standing in a Sable plot (a ship's crew) aims at a target outside it through the ship's pose.
        ServerSubLevel ship = level() instanceof ServerLevel server ? ServerSubLevelContainer.plotAt(server, blockPosition()) : null;
        if (ship != null && ServerSubLevelContainer.plotAt(ship.getLevel(), target.blockPosition()) != ship) at = ship.logicalPose().transformPositionInverse(at);
        double dx = at.x - getX(), dy = at.y - arrow.getY(), dz = at.z - getZ();
        arrow.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.2, dz, 1.6F, 6.0F);
        level().addFreshEntity(arrow);
    }
}
