// Stand-in for Minecraft's Warden: a melee monster with its emerge animation state.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.AnimationState;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;

/**
 * Uses Zombie's melee goals, unlike Minecraft's warden, which a brain drives.
 */
public class Warden extends Zombie {
    public final AnimationState emergeAnimationState = new AnimationState();

    public Warden(EntityType<? extends Warden> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineAttributes() {
        setBaseAttribute(Attributes.MAX_HEALTH, 500.0);
        setBaseAttribute(Attributes.ATTACK_DAMAGE, 30.0);
        setBaseAttribute(Attributes.MOVEMENT_SPEED, 0.3);
    }
}
