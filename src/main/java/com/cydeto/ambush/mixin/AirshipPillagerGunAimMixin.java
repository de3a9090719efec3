/*
 * Makes an optional mod's gun attack goal aim in the crew frame. At the head of each tick, the
 * target's eye is converted when needed, and the pillager's view, head and body rotations are
 * turned toward that point. The getX, getEyeY and getZ calls inside the tick are then redirected
 * to it. @Pseudo lets the mixin apply only when the target class exists, and the aim is cleared on
 * return so it never carries into a later tick.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.AirshipCrewCoordinates;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.aero.pillagerguns.ai.GunAttackGoal", remap = false)
public abstract class AirshipPillagerGunAimMixin {
    @Shadow(remap = false) @Final private Pillager mob;
    /**
     * Null means no conversion, and each redirect then returns the target's own coordinate.
     */
    @Unique private Vec3 ambush$localAim;

    @Inject(method = "tick", at = @At("HEAD"), remap = false)
    private void ambush$captureLocalAim(CallbackInfo ci) {
        LivingEntity target = mob.getTarget();
        ambush$localAim = target != null && AirshipCrewCoordinates.needsConversion(mob, target)
                ? AirshipCrewCoordinates.targetEyeInCrewFrame(mob, target) : null;
        if (ambush$localAim != null) {
            // Offsets are measured from the mob's feet horizontally and from its eye height
            // vertically.
            double dx = ambush$localAim.x - mob.getX();
            double dy = ambush$localAim.y - mob.getEyeY();
            double dz = ambush$localAim.z - mob.getZ();
            double horizontal = Math.sqrt(dx * dx + dz * dz);
            // Directly above or below the mob, yaw is undefined, so the rotation is left as it is.
            if (horizontal > 1.0E-6D) {
                // Subtracting 90 degrees from atan2(dz, dx) gives Minecraft yaw, e.g. a point
                // along +Z (dx 0, dz 1) gives 90 - 90 = 0; pitch is negated so that looking up is
                // negative.
                float yaw = Mth.wrapDegrees((float) (Math.atan2(dz, dx) * (180.0D / Math.PI) - 90.0D));
                float pitch = Mth.wrapDegrees((float) -(Math.atan2(dy, horizontal) * (180.0D / Math.PI)));
                mob.setYRot(yaw);
                mob.setXRot(pitch);
                // Head and body yaw are set as well, so the model faces where the gun aims.
                mob.yHeadRot = yaw;
                mob.yBodyRot = yaw;
            }
        }
    }

    /**
     * Only calls made inside tick are redirected; other uses of the target's coordinates stay
     * untouched.
     */
    @Redirect(method = "tick", remap = false, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getX()D"))
    private double ambush$localTargetX(LivingEntity target) {
        return ambush$localAim == null ? target.getX() : ambush$localAim.x;
    }

    @Redirect(method = "tick", remap = false, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getEyeY()D"))
    private double ambush$localTargetY(LivingEntity target) {
        return ambush$localAim == null ? target.getEyeY() : ambush$localAim.y;
    }

    @Redirect(method = "tick", remap = false, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/LivingEntity;getZ()D"))
    private double ambush$localTargetZ(LivingEntity target) {
        return ambush$localAim == null ? target.getZ() : ambush$localAim.z;
    }

    @Inject(method = "tick", at = @At("RETURN"), remap = false)
    private void ambush$clearLocalAim(CallbackInfo ci) {
        ambush$localAim = null;
    }
}
