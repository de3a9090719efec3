/*
 * Hooks Sable's kick check for entities on sublevel plots. At its start, a riding entity carrying
 * both the ambush_ship_seated_crew and ambush_owned tags is answered with false, so it stays. At
 * its end, when debug logging is on and the entity is server-side, each change in such crew's seat
 * state is logged once.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.Ambush;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps a seated, Ambush-owned crew entity from being kicked out of its Sable plot.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.entity.EntitySubLevelUtil", remap = false)
public abstract class AmbushCrewSableRetentionMixin {

    @Inject(method = "shouldKick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void ambush$retainRegisteredCrew(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Seated crew tagged as owned are never kicked while riding.
        if (!entity.isPassenger()) return;
        // Both tags are required; a seated-crew tag alone does not keep the entity.
        if (!entity.getTags().contains("ambush_ship_seated_crew")) return;
        if (!entity.getTags().contains("ambush_owned")) return;
        cir.setReturnValue(false);
    }

    @Inject(method = "shouldKick", at = @At("RETURN"), remap = false)
    private static void ambush$diagnoseSeatTransition(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (!Ambush.debugLogging() || entity.level().isClientSide()
                || !entity.getTags().contains("ambush_ship_seated_crew")
                || !entity.getTags().contains("ambush_owned")) return;
        boolean passenger = entity.isPassenger();
        boolean shouldKick = cir.getReturnValue();
        // Packs the two flags into 0..3, bit 1 for passenger and bit 2 for should-kick; e.g.
        // riding and kicked gives 1 | 2 = 3.
        int state = (passenger ? 1 : 0) | (shouldKick ? 2 : 0);
        // getInt yields 0 for a missing key, so a first-seen entity in state 0 (not riding, not
        // kicked) logs nothing until its state changes.
        int previous = entity.getPersistentData().getInt("ambush_seat_lifecycle_diag");
        if (previous == state) return;
        // The last logged state is kept on the entity itself, so repeated calls in the same state
        // stay silent.
        entity.getPersistentData().putInt("ambush_seat_lifecycle_diag", state);
        Entity vehicle = entity.getVehicle();
        Ambush.LOGGER.info(
                "[debug] AMBUSH seat lifecycle: entity={} passenger={} should_kick={} vehicle={} pos={} state_tick={}",
                entity.getUUID(), passenger, shouldKick,
                vehicle == null ? "none"
                        : vehicle.getType().builtInRegistryHolder().key().location() + "/" + vehicle.getUUID(),
                entity.position(), entity.level().getGameTime());
    }
}
