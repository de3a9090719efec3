// Stand-in for Minecraft's AbstractArrow: deals damage by speed, sticks in blocks and despawns after a minute.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class AbstractArrow extends Projectile {
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    @Override
    public void tick() {
        if (inGround) {
            tickCount++;
            if (++life >= 1200) discard();
            // Grounded arrows are never picked up here, whatever pickup says.
            return;
        }
        super.tick();
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Unlike Minecraft's arrow, no critical-hit bonus, knockback or piercing is added here.
        float damage = (float) Math.ceil(Math.max(getDeltaMovement().length() * baseDamage, 0.0));
        if (hit.getEntity().hurt(level().damageSources().arrow(this, getOwner()), damage)) discard();
        else setDeltaMovement(getDeltaMovement().scale(-0.1));
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        super.onHitBlock(hit);
        inGround = true;
    }

    public enum Pickup {
        DISALLOWED, ALLOWED, CREATIVE_ONLY
    }
}
