/*
 * Replaces Entity distance checks for mobs that AirshipCrewCoordinates.usesShipFrame accepts. Both
 * the mob's and the target's positions are passed through SableCompanion.projectOutOfSubLevel in
 * their own levels, and the distance is taken between the projected points, cancelling the vanilla
 * calculation. Other entities keep the vanilla result.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.AirshipCrewCoordinates;

import dev.ryanhcode.sable.companion.SableCompanion;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class AirshipCrewDistanceMixin {
    @Inject(method = "distanceToSqr(Lnet/minecraft/world/entity/Entity;)D", at = @At("HEAD"), cancellable = true)
    private void ambush$worldSpaceDistanceSquared(Entity target, CallbackInfoReturnable<Double> cir) {
        // The cast through Object is needed because the mixin class is not statically an Entity.
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Mob mob) || !AirshipCrewCoordinates.usesShipFrame(mob))
            return;
        Vec3 from = SableCompanion.INSTANCE.projectOutOfSubLevel(self.level(), self.position());
        Vec3 to = SableCompanion.INSTANCE.projectOutOfSubLevel(target.level(), target.position());
        cir.setReturnValue(from.distanceToSqr(to));
    }

    /**
     * Uses the same projection as the squared form, narrowed to float to match the original return
     * type.
     */
    @Inject(method = "distanceTo(Lnet/minecraft/world/entity/Entity;)F", at = @At("HEAD"), cancellable = true)
    private void ambush$worldSpaceDistance(Entity target, CallbackInfoReturnable<Float> cir) {
        Entity self = (Entity) (Object) this;
        if (!(self instanceof Mob mob) || !AirshipCrewCoordinates.usesShipFrame(mob))
            return;
        Vec3 from = SableCompanion.INSTANCE.projectOutOfSubLevel(self.level(), self.position());
        Vec3 to = SableCompanion.INSTANCE.projectOutOfSubLevel(target.level(), target.position());
        cir.setReturnValue((float) from.distanceTo(to));
    }
}
