/*
 * Runs at the start of stopRiding, server-side only, for riding entities tagged
 * ambush_ship_seated_crew and ambush_owned. It resolves the vehicle's sublevel through
 * SableCompanion and, when that is a live server sublevel with a plot, checks whether the entity's
 * position lies inside the plot and whether Sable tracks the entity against that same sublevel. If
 * either holds, an entity still inside is kicked from the plot and its tracking sublevel is
 * cleared.
 */
package com.cydeto.ambush.mixin;

import com.cydeto.ambush.Ambush;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When seated, AMBUSH-owned crew dismount from a vehicle on a Sable plot, moves them out of the
 * plot if they are still inside it and clears their Sable tracking sublevel.
 */
@Pseudo
@Mixin(Entity.class)
public abstract class AmbushSeatSableExitMixin {

    @Inject(method = "stopRiding", at = @At("HEAD"))
    private void ambush$finishSeatSubLevelExit(CallbackInfo ci) {
        Entity entity = (Entity) (Object) this;
        if (entity.level().isClientSide()
                || !entity.getTags().contains("ambush_ship_seated_crew")
                || !entity.getTags().contains("ambush_owned")) return;
        Entity vehicle = entity.getVehicle();
        // At the head of stopRiding the vehicle link is still set; an entity not riding has
        // nothing to exit.
        if (vehicle == null) return;
        SubLevelAccess resolved = SableCompanion.INSTANCE.getVehicleSubLevel(entity);
        // Client, removed and plot-less sublevels are left untouched.
        if (!(resolved instanceof ServerSubLevel plot)
                || plot.isRemoved() || plot.getPlot() == null) return;

        EntityMovementExtension movement = (EntityMovementExtension) entity;
        SubLevel tracked = movement.sable$getTrackingSubLevel();
        boolean stillInPlotFrame = plot.getPlot().contains(entity.position());
        // Compared by unique id, so a tracked sublevel other than the vehicle's plot does not
        // count.
        boolean trackingVehiclePlot = tracked != null
                && plot.getUniqueId().equals(tracked.getUniqueId());
        // Neither inside the plot nor tracked to it means there is no stale state to clear.
        if (!stillInPlotFrame && !trackingVehiclePlot) return;

        // Only an entity still inside the plot is kicked out of it.
        if (stillInPlotFrame) EntitySubLevelUtil.kickEntity(plot, entity);
        // Cleared even when the entity was already outside, since the tracking alone can still
        // point at the vehicle's plot.
        movement.sable$setTrackingSubLevel(null);
        // projected_plot_position logs whether the entity was inside the plot and so was kicked.
        Ambush.debug(
                "Cleared stale seat tracking at vehicle exit: entity={} vehicle={} sublevel={} projected_plot_position={}",
                entity.getUUID(), vehicle.getUUID(), plot.getUniqueId(), stillInPlotFrame);
    }
}
