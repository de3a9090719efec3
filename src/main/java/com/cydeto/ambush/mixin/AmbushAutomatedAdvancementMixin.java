/*
 * Blocks chosen advancements: at the start of PlayerAdvancements.award, an advancement whose id
 * AmbushAdvancementGuard.shouldSuppress accepts gets false and the award body never runs.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.AmbushAdvancementGuard;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.server.PlayerAdvancements;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
abstract class AmbushAutomatedAdvancementMixin {

    @Inject(method = "award", at = @At("HEAD"), cancellable = true)
    private void ambush$suppressAutomatedShipAdvancement(
            AdvancementHolder advancement, String criterionName, CallbackInfoReturnable<Boolean> cir) {
        // A null holder falls through to the normal award; the guard sees only the id, never the
        // criterion name.
        if (advancement != null && AmbushAdvancementGuard.shouldSuppress(advancement.id())) {
            cir.setReturnValue(false);
        }
    }
}
