/*
 * Mob AI goal that runs only while the mob has a living target and holds a bow. Each tick it walks
 * toward the target until it is in range and has had five ticks of continuous sight, and it keeps
 * looking at the target. It also cycles the bow: drawing for interval ticks, then releasing and
 * firing an arrow only if the target is visible and in range. shoot withholds the arrow when a
 * friendly blocks the line of fire, and it converts aim points into the crew frame when the
 * shooter and target need coordinate conversion.
 */
package com.cydeto.ambush;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Attack by holding a real bow: vanilla drawing plus a spawned arrow.
 */
final class AmbushBowAttackGoal extends Goal {
  /**
   * Consecutive ticks of line of sight needed before the mob stops walking and stands to shoot.
   */
  private static final int SIGHT_SETTLE_TICKS = 5;
  /** Accuracy spread passed to {@code shoot} (higher → more scatter). */
  private static final float INACCURACY = 6.0F;

  private final Mob mob;
  private final double speed;
  private final float rangeSqr;
  private final int interval;

  /**
   * -1 means no draw cycle has started; otherwise it counts the ticks left until release.
   */
  private int attackTime = -1;
  private int seeTime;

  AmbushBowAttackGoal(final Mob mob, final double speed, final int interval, final float range) {
    this.mob = mob;
    this.speed = speed;
    // The interval is at least 4 ticks. The range is stored squared for comparison with
    // distanceToSqr, so range 15 becomes 225.
    this.interval = Math.max(4, interval);
    this.rangeSqr = range * range;
    // Claiming MOVE and LOOK keeps goals that also use movement or looking from running at the
    // same time.
    this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
  }

  private boolean armed() {
    return this.mob.getMainHandItem().is(Items.BOW);
  }

  @Override
  public boolean canUse() {
    final LivingEntity target = this.mob.getTarget();
    return target != null && target.isAlive() && this.armed();
  }

  @Override
  public boolean canContinueToUse() {
    return this.canUse();
  }

  @Override
  public void start() {
    super.start();
    this.mob.setAggressive(true);
  }

  @Override
  public void stop() {
    // Resetting attackTime to -1 makes the next activation start drawing on its first tick.
    this.seeTime = 0;
    this.attackTime = -1;
    this.mob.setAggressive(false);
    this.mob.stopUsingItem();
  }

  @Override
  public boolean requiresUpdateEveryTick() {
    return true;
  }

  @Override
  public void tick() {
    final LivingEntity target = this.mob.getTarget();
    if (target == null) return;
    final double distanceSqr =
        this.mob.distanceToSqr(target.getX(), target.getY(), target.getZ());
    final boolean canSee = this.mob.getSensing().hasLineOfSight(target);
    // Any tick without sight resets the counter, so the five ticks of sight must be continuous.
    this.seeTime = canSee ? this.seeTime + 1 : 0;

    if (distanceSqr <= this.rangeSqr && this.seeTime >= SIGHT_SETTLE_TICKS) {
      this.mob.getNavigation().stop();
    } else {
      this.mob.getNavigation().moveTo(target, this.speed);
    }
    this.mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

    if (this.attackTime < 0) {
      // Just acquired a target: start drawing immediately instead of waiting a full interval.
      this.attackTime = this.interval;
      this.mob.startUsingItem(InteractionHand.MAIN_HAND);
      return;
    }
    // Example with interval 20: the first tick sets 20 and starts drawing, and the shot comes when
    // the counter reaches zero 20 ticks later. The draw is restarted if item use was interrupted.
    if (--this.attackTime > 0) {
      if (!this.mob.isUsingItem()) this.mob.startUsingItem(InteractionHand.MAIN_HAND);
      return;
    }

    // Fully drawn: release in sync with the draw cycle.
    this.attackTime = this.interval;
    this.mob.stopUsingItem();
    // The bow is released every cycle even when the target is hidden or out of range; only the
    // arrow is withheld.
    if (canSee && distanceSqr <= this.rangeSqr) this.shoot(target);
  }

  private void shoot(final LivingEntity target) {
    if (!(this.mob.level() instanceof ServerLevel level)) return;
    if (FactionLineOfFire.hasFriendlyBlocker(level, this.mob, target)) {
      Ambush.debug("Suppressed AMBUSH bow shot through friendly: shooter={} target={}",
          this.mob.getUUID(), target.getUUID());
      return;
    }
    // The pattern match binds Items.ARROW as an ArrowItem so createArrow can build a normal arrow
    // for this shooter and bow.
    if (!(Items.ARROW instanceof ArrowItem arrowItem)) return;
    final AbstractArrow arrow = arrowItem.createArrow(
        level, new ItemStack(Items.ARROW), this.mob, this.mob.getMainHandItem());
    // Players cannot pick up these arrows.
    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
    final Vec3 aim = AirshipCrewCoordinates.needsConversion(this.mob, target)
        ? AirshipCrewCoordinates.targetPointInCrewFrame(this.mob, target, target.position())
        : target.position();
    // The height is aimed at one third of the target's height, converted into the crew frame when
    // needed.
    final double aimY = AirshipCrewCoordinates.needsConversion(this.mob, target)
        ? AirshipCrewCoordinates.targetPointInCrewFrame(this.mob, target,
                new Vec3(target.getX(), target.getY(0.3333D), target.getZ()))
            .y
        : target.getY(0.3333D);
    final double dx = aim.x - this.mob.getX();
    final double dy = aimY - arrow.getY();
    final double dz = aim.z - this.mob.getZ();
    final double flat = Math.sqrt((dx * dx) + (dz * dz));
    // Aim is raised by 0.2 per horizontal block to offset arrow drop, so a target 10 blocks away
    // gets 2 extra blocks of height. The arrow speed is 1.6.
    arrow.shoot(dx, dy + (flat * 0.2D), dz, 1.6F, INACCURACY);
    this.mob.playSound(
        SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / ((this.mob.getRandom().nextFloat() * 0.4F) + 0.8F));
    level.addFreshEntity(arrow);
  }
}
