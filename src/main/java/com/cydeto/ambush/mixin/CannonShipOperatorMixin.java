/*
 * Ties each entity spawned during a mounted cannon contraption's fireShot to the cannon passed to
 * that call. The head inject stores the cannon in a field of the contraption, each addFreshEntity
 * inside fireShot passes its entity through shot crediting and the reload notice, and the return
 * inject clears the field again.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.CbcCannonReloadBridge;
import com.cydeto.ambush.ShipDestructionCredit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Credits shells fired by mounted cannon contraptions to the cannon that fired them. */
@Pseudo
@Mixin(targets = {
        "rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption",
        "rbasamoyai.createbigcannons.cannon_control.contraption.MountedAutocannonContraption"
}, remap = false)
abstract class CannonShipOperatorMixin {
    // Set only for the span of one fireShot call and null outside it.
    @Unique
    private Object ambush$firingCannon;

    @Inject(method = "fireShot", at = @At("HEAD"), require = 0, remap = false)
    private void ambush$cannonContext(ServerLevel level, @Coerce Object cannon, CallbackInfo callback) {
        ambush$firingCannon = cannon;
    }

    // Index 0 is the entity being added; it is returned unchanged, so spawning proceeds as before.
    @ModifyArg(method = "fireShot", index = 0, require = 0, remap = false, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private Entity ambush$creditShell(Entity shell) {
        ShipDestructionCredit.creditFiredProjectile(shell, ambush$firingCannon);
        // Runs once per added entity, so a shot that spawns several entities notifies the reload
        // bridge that many times.
        CbcCannonReloadBridge.onSuccessfulFire(ambush$firingCannon);
        return shell;
    }

    @Inject(method = "fireShot", at = @At("RETURN"), require = 0, remap = false)
    private void ambush$clearContext(ServerLevel level, @Coerce Object cannon, CallbackInfo callback) {
        // Drops the reference once the shot is done so the contraption does not hold the cannon
        // between shots.
        ambush$firingCannon = null;
    }
}
