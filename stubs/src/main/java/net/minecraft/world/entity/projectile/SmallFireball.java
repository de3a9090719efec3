// Stand-in for Minecraft's SmallFireball: burns what it hits for 5 damage.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public class SmallFireball extends Projectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    @Override
    protected void onHitEntity(EntityHitResult hit) {
        // Unlike Minecraft's, it sets no fire and deals arrow damage.
        hit.getEntity().hurt(level().damageSources().arrow(this, getOwner()), 5.0F);
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult hit) {
        discard();
    }
}
