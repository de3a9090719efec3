/*
 * Redirects LookControl targets for airship crew. When AirshipCrewCoordinates reports that the mob
 * and target need conversion, each setLookAt overload computes a crew-frame point, calls a
 * coordinate overload with it and cancels the original call. The converted call re-enters these
 * handlers, so a per-instance flag marks that re-entry and lets it pass through unchanged.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.AirshipCrewCoordinates;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LookControl.class)
public abstract class AirshipCrewLookControlMixin {
    @Shadow @Final protected Mob mob;
    /**
     * True only while a converted setLookAt is running; without it, the coordinate overload would
     * convert an already converted point a second time.
     */
    @Unique private boolean ambush$convertingLook;

    /**
     * Converts look targets into the crew's ship-local frame before the vanilla
     * rotation calculation runs.
     */
    @Inject(method = "setLookAt(Lnet/minecraft/world/entity/Entity;FF)V",
            at = @At("HEAD"), cancellable = true)
    private void ambush$lookAtInCrewFrame(Entity target, float yMaxRotSpeed, float xMaxRotAngle,
                                          CallbackInfo ci) {
        // Returning here lets the inner converted call run the vanilla logic.
        if (ambush$convertingLook) return;
        if (!AirshipCrewCoordinates.needsConversion(mob, target)) return;

        Vec3 local = AirshipCrewCoordinates.targetEyeInCrewFrame(mob, target);
        ambush$convertingLook = true;
        // The finally block resets the flag even if the inner call throws, so later looks are
        // still converted.
        try {
            ((LookControl) (Object) this).setLookAt(local.x, local.y, local.z,
                    yMaxRotSpeed, xMaxRotAngle);
        } finally {
            ambush$convertingLook = false;
        }
        // Cancelling stops vanilla from overwriting the converted target with the raw entity
        // position.
        ci.cancel();
    }

    @Inject(method = "setLookAt(Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"), cancellable = true)
    private void ambush$lookAtInCrewFrame(Entity target, CallbackInfo ci) {
        if (ambush$convertingLook) return;
        if (!AirshipCrewCoordinates.needsConversion(mob, target)) return;

        Vec3 local = AirshipCrewCoordinates.targetEyeInCrewFrame(mob, target);
        ambush$convertingLook = true;
        try {
            ((LookControl) (Object) this).setLookAt(local.x, local.y, local.z);
        } finally {
            ambush$convertingLook = false;
        }
        ci.cancel();
    }

    /** Converts direct world-coordinate look targets into the crew frame. */
    @Inject(method = "setLookAt(DDDFF)V",
            at = @At("HEAD"), cancellable = true)
    private void ambush$lookAtPointInCrewFrame(double x, double y, double z,
                                               float yMaxRotSpeed, float xMaxRotAngle,
                                               CallbackInfo ci) {
        // This overload needs the guard too, because the entity handlers above call it with points
        // that are already converted.
        if (ambush$convertingLook) return;
        // Raw points go through pointNeedsConversion and worldPointInCrewFrame, since there is no
        // target entity here.
        if (!AirshipCrewCoordinates.pointNeedsConversion(mob, x, y, z)) return;

        Vec3 local = AirshipCrewCoordinates.worldPointInCrewFrame(mob, x, y, z);
        ambush$convertingLook = true;
        try {
            ((LookControl) (Object) this).setLookAt(local.x, local.y, local.z,
                    yMaxRotSpeed, xMaxRotAngle);
        } finally {
            ambush$convertingLook = false;
        }
        ci.cancel();
    }
}
