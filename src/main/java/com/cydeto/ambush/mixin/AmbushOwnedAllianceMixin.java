/*
 * Makes isAlliedTo answer true for two different entities that both carry ambush_owned, where at
 * least one carries ambush_no_friendly_fire and they share any tag starting with ambush_action_;
 * in every other case the vanilla check decides.
 */
package com.cydeto.ambush.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Treats two AMBUSH-owned entities as allies when they share an action tag and at least one of
 * them has friendly fire disabled.
 */
@Mixin(Entity.class)
public abstract class AmbushOwnedAllianceMixin {

    @Inject(method = "isAlliedTo", at = @At("HEAD"), cancellable = true)
    private void ambush$alliedEncounterCrew(Entity other, CallbackInfoReturnable<Boolean> cir) {
        Entity self = (Entity) (Object) this;
        if (other == null || self == other
                || !self.getTags().contains("ambush_owned")
                || !other.getTags().contains("ambush_owned")
                || (!self.getTags().contains("ambush_no_friendly_fire")
                        && !other.getTags().contains("ambush_no_friendly_fire"))) {
            // Returning without a value leaves vanilla rules in charge, so this hook can only add
            // alliances, never remove them.
            return;
        }
        // One shared action tag is enough; the loop stops at the first match.
        for (String tag : self.getTags()) {
            if (tag.startsWith("ambush_action_")
                    && other.getTags().contains(tag)) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
