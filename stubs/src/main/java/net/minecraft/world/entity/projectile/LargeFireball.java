// Stand-in for Minecraft's LargeFireball (a ghast's fireball): flies straight and explodes where it hits, breaking blocks.
package net.minecraft.world.entity.projectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class LargeFireball extends Projectile {
    public int explosionPower = 1;

    public LargeFireball(EntityType<? extends LargeFireball> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** An explosion of power 1 reaches about two blocks. */
    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Power is doubled here; Minecraft's uses explosionPower as is.
        if (level() instanceof ServerLevel server) server.explode(this, getX(), getY(), getZ(), 2.0F * explosionPower);
        discard();
    }
}
