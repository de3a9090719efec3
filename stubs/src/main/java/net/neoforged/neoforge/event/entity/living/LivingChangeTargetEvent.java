// Stand-in for NeoForge's LivingChangeTargetEvent: posted when a mob is about to change its target; cancelling keeps the old one.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingChangeTargetEvent extends LivingEvent implements ICancellableEvent {
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }

    /**
     * No setter here, unlike NeoForge.
     */
    public LivingEntity getNewAboutToBeSetTarget() {
        return newTarget;
    }
}
