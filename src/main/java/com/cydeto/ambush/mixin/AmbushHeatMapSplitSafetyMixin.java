/*
 * Guards Sable's heat-map split for one sublevel at two layers. The head check cancels the split
 * when the sublevel is removed, when SableSplitFailures says an operational split should be
 * prevented, or while splits for that sublevel are quieted. The wrapper around the whole method
 * hands the sublevel to SableSplitFailures.capture first, then swallows any RuntimeException from
 * the split, records the failure time per sublevel and logs at most once per ten seconds.
 */
package com.cydeto.ambush.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.cydeto.ambush.Ambush;
import com.cydeto.ambush.SableSplitFailures;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips heat-map splits that should not run and abandons a split that throws, so the failure does
 * not take the server down; failures are recorded and reported at a limited rate.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager", remap = false)
public abstract class AmbushHeatMapSplitSafetyMixin {
    private static final long AMBUSH$REPORT_INTERVAL_MS = 10_000L;
    /**
     * Static, so one rate limit is shared by every manager and sublevel; starting at 0 means the
     * first failure is always logged.
     */
    private static long ambush$lastReportAt;

    /**
     * require = 0 lets the mixin apply without error if the target has no matching split method.
     */
    @Shadow @Final private ServerSubLevel subLevel;

    @Inject(method = "split", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void ambush$skipSplitForRemovedSubLevel(CallbackInfo ci) {
        if (subLevel.isRemoved()) {
            ci.cancel();
            return;
        }

        if (SableSplitFailures.preventOperationalSplit(subLevel)) {
            ci.cancel();
            return;
        }

        if (SableSplitFailures.splitsQuiet(subLevel.getUniqueId())) {
            ci.cancel();
        }
    }

    @WrapMethod(method = "split", require = 0, remap = false)
    private void ambush$surviveFailedSplit(Operation<Void> original) {
        SableSplitFailures.capture(subLevel);
        try {
            original.call();
        } catch (RuntimeException failure) {
            long now = System.currentTimeMillis();
            // Recorded before the rate check, so every failure counts even when its log line is
            // dropped.
            SableSplitFailures.record(subLevel.getUniqueId(), now);
            // E.g. a failure 4,000 ms after the last report is recorded but not logged; one 12,000
            // ms after is logged and restarts the window.
            if (now - ambush$lastReportAt < AMBUSH$REPORT_INTERVAL_MS) return;
            ambush$lastReportAt = now;
            Ambush.LOGGER.error(
                    "Sable heat-map split failed and was abandoned to keep the server alive; the body stays whole this tick: sublevel={} reason={}",
                    subLevel.getUniqueId(), failure.toString());
        }
    }
}
