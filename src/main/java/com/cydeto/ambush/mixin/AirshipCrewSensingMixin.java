/*
 * Overrides Sensing line of sight for ship crew looking at targets outside their own sub-level.
 * Both eye positions are projected through SableCompanion, targets beyond 512 blocks are unseen,
 * and otherwise a block-collider ray between the projected points decides. Crew on no sub-level,
 * or on the same sub-level as the target, fall through to the vanilla check.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.AirshipCrewCoordinates;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Sensing.class)
public abstract class AirshipCrewSensingMixin {
    @Shadow @Final private Mob mob;

    @Inject(method = "hasLineOfSight", at = @At("HEAD"), cancellable = true)
    private void ambush$worldSpaceLineOfSight(Entity target, CallbackInfoReturnable<Boolean> cir) {
        if (!AirshipCrewCoordinates.isShipCrew(mob))
            return;
        SubLevelAccess tracked = AirshipCrewCoordinates.subLevel(mob);
        if (tracked == null)
            return;
        SubLevelAccess targetTracked = AirshipCrewCoordinates.subLevel(target);
        // Matching unique ids mean both entities share a sub-level, and the vanilla check is kept.
        if (targetTracked != null && tracked.getUniqueId().equals(targetTracked.getUniqueId()))
            return;
        Vec3 from = SableCompanion.INSTANCE.projectOutOfSubLevel(mob.level(), mob.getEyePosition());
        Vec3 to = SableCompanion.INSTANCE.projectOutOfSubLevel(target.level(), target.getEyePosition());
        // Compares against 512 squared (262144), which avoids a square root.
        if (from.distanceToSqr(to) > 512.0 * 512.0) {
            cir.setReturnValue(false);
            return;
        }
        // The ray runs in the target's level, ignores fluids and passes the mob as the context
        // entity; sight holds only if no block collider is hit.
        HitResult hit = target.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        cir.setReturnValue(hit.getType() == HitResult.Type.MISS);
    }
}
