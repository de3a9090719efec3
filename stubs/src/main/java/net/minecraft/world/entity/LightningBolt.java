// Stand-in for Minecraft's LightningBolt: strikes once, hurts what stands there unless visual only, and vanishes.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life = 2;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        tickCount++;
        if (tickCount == 1 && !visualOnly) {
            // This stub only deals 5 damage through hurt; Minecraft's bolt calls thunderHit on
            // each entity, which also sets it on fire.
            for (Entity entity : level().getEntities(this, getBoundingBox().inflate(3.0, 6.0, 3.0), Entity::isAlive))
                entity.hurt(level().damageSources().lightningBolt(), 5.0F);
        }
        if (--life < 0) discard();
    }
}
