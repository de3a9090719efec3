package com.cydeto.ambush.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a young projectile fired by a riding, AMBUSH-owned mob leave its owner at once when the
 * two are far apart.
 */
@Mixin(Projectile.class)
abstract class AmbushProjectileOwnerFrameMixin {

    /**
     * True marks the projectile as having left its owner. Every early return leaves the decision
     * to vanilla.
     */
    @Inject(method = "checkLeftOwner", at = @At("HEAD"), cancellable = true)
    private void ambush$avoidCrossFrameOwnerSweep(CallbackInfoReturnable<Boolean> cir) {
        Projectile projectile = (Projectile) (Object) this;
        Entity owner = projectile.getOwner();
        // Only projectiles in their first few ticks, fired by a riding mob, are affected.
        if (!(owner instanceof Mob mob) || !mob.isPassenger()) return;
        // Covers ticks 0 through 5 only. Older projectiles use vanilla.
        if (projectile.tickCount > 5) return;
        // The owner must carry ambush_owned or any tag starting with ambush_owner_.
        if (!(owner.getTags().contains("ambush_owned")
                || owner.getTags().stream().anyMatch(tag -> tag.startsWith("ambush_owner_")))) return;

        // Beyond 64 blocks from its owner the projectile counts as having left it.
        Vec3 projectilePosition = projectile.position();
        Vec3 ownerPosition = owner.position();
        // Non-finite coordinates would make the distance NaN or infinite, so those cases go to
        // vanilla.
        if (!Double.isFinite(projectilePosition.x) || !Double.isFinite(projectilePosition.y)
                || !Double.isFinite(projectilePosition.z) || !Double.isFinite(ownerPosition.x)
                || !Double.isFinite(ownerPosition.y) || !Double.isFinite(ownerPosition.z)) return;
        // Compares squared distance against 4096. Exactly 64 blocks does not count as leaving.
        if (projectilePosition.distanceToSqr(ownerPosition) > 64.0D * 64.0D) cir.setReturnValue(true);
    }
}
