/*
 * Runs placed microstructures, one entry at a time, from the game time passed in by the caller.
 * Each entry whose dimension is loaded, whose cleanup time has not passed and which has not failed
 * must first pass a crew check. After that it either steps through its ordered activation stages
 * with retry backoff, or, once operational, services its cannons and proximity levers. The weapon
 * path reloads, scans hostile ship records, mobs and players, checks each cannon mount's aim
 * against the ranked targets, pulses a trigger, and later releases the fire flag. All behaviour is
 * read from the entry's runtime JSON through helpers that fall back to defaults on missing or
 * malformed values.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Drives placed microstructures through activation, then services their weapons and proximity levers. */
final class MicroStructureRuntime {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private MicroStructureRuntime() {
    }

    /**
     * Meant to be called repeatedly with a rising gameTime. Every per-entry timer (nextAttemptAt,
     * nextWeaponAt, weaponReleaseAt, nextReloadAt) is compared against it.
     */
    static void service(MinecraftServer server, MicroStructureState state, long gameTime) {
        for (MicroStructureState.Entry entry : state.runtimeEntries()) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(entry.dimension)));
            // Because && binds tighter than ||, this skips when the level is absent, when a
            // cleanup time is set (non-zero) and has been reached, or when the entry has failed. A
            // cleanupAt of 0 means no cleanup is scheduled.
            if (level == null || entry.cleanupAt != 0L && gameTime >= entry.cleanupAt
                    || MicroStructureState.STAGE_FAILED.equals(entry.stage)) {
                continue;
            }
            // Losing crew halts both activation and weapons. A pending trigger pulse is still
            // released here, so a mount's fire_powered flag is not left raised while the structure
            // is unmanned.
            if (!crewed(level, entry)) {
                if (entry.operational() && entry.weaponReleaseAt != 0L) {
                    releaseFire(level, entry, entry.runtime());
                    entry.weaponReleaseAt = 0L;
                    state.markDirty();
                }
                continue;
            }
            // Activation and weapons never run in the same pass. An entry that reaches OPERATIONAL
            // starts shooting on the following service call.
            if (!entry.operational()) {
                activate(level, state, entry, gameTime);
            } else {
                serviceWeapons(level, state, entry, gameTime);
                serviceProximityLevers(level, state, entry);
            }
        }
    }

    /** Sets each configured lever's powered state by player proximity; a one-shot lever latches
     * once it has been switched off. */
    private static void serviceProximityLevers(ServerLevel level, MicroStructureState state,
            MicroStructureState.Entry entry) {
        // The lever's index in this array names its one-shot latch below, so reordering the array
        // changes which latch belongs to which lever.
        JsonArray triggers = RuntimeStructureInitializer.array(entry.runtime(), "proximity_levers");
        if (triggers == null || triggers.isEmpty()) {
            return;
        }
        BlockPos anchor = BlockPos.of(entry.anchor);
        for (int i = 0; i < triggers.size(); i++) {
            JsonElement raw = triggers.get(i);
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject trigger = raw.getAsJsonObject();
            BlockPos pos = RuntimeStructureInitializer.resolve(anchor, trigger);
            if (pos == null || !level.isLoaded(pos)) {
                continue;
            }
            // Range defaults to 64 blocks and is clamped to at least 1; a configured 0.5 becomes
            // 1.0.
            double range = Math.max(1.0, number(trigger, "range", 64.0));
            boolean near;
            // With owner_only, only the entry's owner counts. It must be a living ServerPlayer
            // found in this level, compared by squared distance to the block centre against range
            // squared.
            if (bool(trigger, "owner_only", false)) {
                Entity owner = level.getEntity(entry.ownerId);
                near = owner instanceof ServerPlayer player && player.isAlive()
                        && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                        <= range * range;
            } else {
                near = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, range,
                        false) != null;
            }
            // One-shot levers are left alone once they have been switched off.
            String latch = "proximity:" + i;
            // The latch is checked after proximity is computed, but before any block change, so a
            // latched lever is never touched again.
            if (bool(trigger, "one_shot", false) && entry.completedStages.contains(latch)) {
                continue;
            }
            // Absent or true powered_when_near means powered while a player is near. False inverts
            // it: with a player near, the desired state is unpowered.
            boolean desired = near == (!trigger.has("powered_when_near")
                    || trigger.get("powered_when_near").getAsBoolean());
            BlockState before = level.getBlockState(pos);
            // Blocks without a POWERED property are ignored. Blocks already in the desired state
            // are left alone, so neighbours are only updated on a real change.
            if (!before.hasProperty(BlockStateProperties.POWERED)
                    || before.getValue(BlockStateProperties.POWERED) == desired) {
                continue;
            }
            BlockState after = before.setValue(BlockStateProperties.POWERED, desired);
            level.setBlock(pos, after, Block.UPDATE_ALL);
            level.updateNeighborsAt(pos, after.getBlock());
            // The latch is set only on a switch to unpowered. A one-shot lever may therefore turn
            // on any number of times, but stays put once it has turned off.
            if (bool(trigger, "one_shot", false) && !desired) {
                entry.completedStages.add(latch);
                state.markDirty();
            }
            Ambush.debug("Microstructure proximity lever: runtime_id={} pos={} near={} powered={}",
                    entry.id, pos, near, desired);
        }
    }

    /**
     * Performs at most one activation stage per call, then either marks the entry operational,
     * advances straight to the next stage, schedules a retry, or fails the entry.
     */
    private static void activate(ServerLevel level, MicroStructureState state,
            MicroStructureState.Entry entry, long gameTime) {
        // Retry backoff: nothing happens until the scheduled attempt time.
        if (gameTime < entry.nextAttemptAt) {
            return;
        }
        JsonObject runtime = entry.runtime();
        BlockPos anchor = BlockPos.of(entry.anchor);
        // The stage is set before the attempt. Every branch below calls markDirty, so the new
        // value is saved whatever the outcome.
        entry.stage = MicroStructureState.STAGE_ACTIVATING;
        RuntimeStructureInitializer.Result result = nextStage(level, anchor, runtime, entry, gameTime);
        // A null result means nextStage found all four stages already recorded. The switch to
        // OPERATIONAL therefore lands on the call after the last stage succeeds.
        if (result == null) {
            entry.stage = MicroStructureState.STAGE_OPERATIONAL;
            entry.failureReason = "";
            state.markDirty();
            Ambush.debug("Microstructure runtime: parent_action={} runtime_id={} faction={} stage=OPERATIONAL engines={} cannons={} anchor={}",
                    entry.parentActionId, entry.id, entry.faction == null ? "none" : entry.faction,
                    RuntimeStructureInitializer.array(runtime, "engine_activations").size(),
                    RuntimeStructureInitializer.mountPositions(anchor,
                            RuntimeStructureInitializer.object(runtime, "cannon_assembly")).size(),
                    anchor.toShortString());
            return;
        }
        // Resetting attempts gives each stage its own full attempt budget. Setting nextAttemptAt
        // to now lets the next stage run on the next call.
        if (result.complete()) {
            // Advance to the next internal atomic phase without treating it as a retry.
            entry.attempts = 0;
            entry.nextAttemptAt = gameTime;
            state.markDirty();
            return;
        }
        // Only incomplete results count as attempts. Once OperationDelayPolicy reports the budget
        // exhausted, the entry is marked FAILED, which service then skips permanently.
        entry.attempts++;
        if (OperationDelayPolicy.exhausted(entry.attempts, MicroStructureState.MAX_ACTIVATION_ATTEMPTS)) {
            entry.stage = MicroStructureState.STAGE_FAILED;
            entry.failureReason = result.reason();
            state.markDirty();
            Ambush.LOGGER.warn("Microstructure runtime failed: parent_action={} runtime_id={} stage={} reason={}",
                    entry.parentActionId, entry.id, pendingStageName(runtime, entry), result.reason());
            return;
        }
        // The retry delay grows with the attempt count according to OperationDelayPolicy; the
        // reason is kept for later inspection.
        entry.nextAttemptAt = gameTime + OperationDelayPolicy.delayTicks(entry.attempts);
        entry.failureReason = result.reason();
        state.markDirty();
        Ambush.debug("Microstructure runtime: parent_action={} runtime_id={} component={} stage=RETRY retry={} reason={}",
                entry.parentActionId, entry.id, pendingStageName(runtime, entry), entry.attempts, result.reason());
    }

    /**
     * Applies the first stage not yet recorded, in the fixed order redstone, engines, cannon
     * assembly, cannon loads. An incomplete result is returned without recording, so the same
     * stage is retried. A complete result is recorded and returned. Null means nothing was left to
     * do.
     */
    private static RuntimeStructureInitializer.Result nextStage(ServerLevel level, BlockPos anchor,
            JsonObject runtime, MicroStructureState.Entry entry, long gameTime) {
        if (!entry.completedStages.contains(RuntimeStructureInitializer.STAGE_REDSTONE)) {
            RuntimeStructureInitializer.Result result = RuntimeStructureInitializer.applyRedstone(
                    level, anchor, RuntimeStructureInitializer.array(runtime, "redstone_activations"));
            if (!result.complete()) {
                return result;
            }
            entry.completedStages.add(RuntimeStructureInitializer.STAGE_REDSTONE);
            return result;
        }
        if (!entry.completedStages.contains(RuntimeStructureInitializer.STAGE_ENGINES)) {
            RuntimeStructureInitializer.Result result = RuntimeStructureInitializer.applyEngines(
                    level, anchor, RuntimeStructureInitializer.array(runtime, "engine_activations"));
            if (!result.complete()) {
                return result;
            }
            entry.completedStages.add(RuntimeStructureInitializer.STAGE_ENGINES);
            return result;
        }
        if (!entry.completedStages.contains(RuntimeStructureInitializer.STAGE_CANNON_ASSEMBLY)) {
            // Unlike the other stages, assembly receives the completedStages set itself and the
            // ticks elapsed since placement.
            RuntimeStructureInitializer.Result result = RuntimeStructureInitializer.assembleCannons(
                    level, anchor, RuntimeStructureInitializer.object(runtime, "cannon_assembly"),
                    entry.completedStages, gameTime - entry.placedAt);
            if (!result.complete()) {
                return result;
            }
            entry.completedStages.add(RuntimeStructureInitializer.STAGE_CANNON_ASSEMBLY);
            return result;
        }
        if (!entry.completedStages.contains(RuntimeStructureInitializer.STAGE_CANNON_LOADS)) {
            RuntimeStructureInitializer.Result result = RuntimeStructureInitializer.loadCannons(
                    level, anchor, RuntimeStructureInitializer.array(runtime, "initial_cannon_loads"));
            if (!result.complete()) {
                return result;
            }
            entry.completedStages.add(RuntimeStructureInitializer.STAGE_CANNON_LOADS);
            return result;
        }
        return null;
    }

    /**
     * Mirrors nextStage's order to name the stage that is pending, for logs only. Returns "none"
     * once all four are recorded.
     */
    private static String pendingStageName(JsonObject runtime, MicroStructureState.Entry entry) {
        for (String stage : List.of(RuntimeStructureInitializer.STAGE_REDSTONE, RuntimeStructureInitializer.STAGE_ENGINES,
                RuntimeStructureInitializer.STAGE_CANNON_ASSEMBLY, RuntimeStructureInitializer.STAGE_CANNON_LOADS)) {
            if (!entry.completedStages.contains(stage)) {
                return stage;
            }
        }
        return "none";
    }

    /**
     * Ticks between target scans when nothing fires. After a successful shot, fire_interval_ticks
     * (at least 20) is used instead.
     */
    private static final long WEAPON_INTERVAL = 10L;
    /**
     * Caps the ranked target list, which bounds the alignment checks made per mount.
     */
    private static final int MAX_TARGETS = 12;

    /**
     * Aim point, a log label, and squared distance from the anchor's centre, used for sorting.
     */
    private record Target(Vec3 at, String label, double distanceSq) {
    }

    /** Fires aligned cannons at the best hostile target in range: vessels first by default, then mobs and players. */
    private static void serviceWeapons(ServerLevel level, MicroStructureState state,
            MicroStructureState.Entry entry, long gameTime) {
        JsonObject runtime = entry.runtime();
        JsonObject weapons = RuntimeStructureInitializer.object(runtime, "weapons");
        if (weapons == null || !bool(weapons, "enabled", false)) {
            return;
        }
        // A due trigger pulse is released first, even in a tick when no scan happens.
        if (entry.weaponReleaseAt != 0L && gameTime >= entry.weaponReleaseAt) {
            releaseFire(level, entry, runtime);
            entry.weaponReleaseAt = 0L;
            state.markDirty();
        }
        // Reloading runs on its own timer, before the scan gate, so it proceeds between scans.
        reloadCannons(level, entry, runtime, gameTime);
        if (gameTime < entry.nextWeaponAt) {
            return;
        }
        // The next scan is scheduled before the faction checks. An entry without a faction, or a
        // missing registry, therefore only rechecks every WEAPON_INTERVAL ticks.
        entry.nextWeaponAt = gameTime + WEAPON_INTERVAL;
        if (entry.faction == null) {
            return;
        }
        FactionRegistry factions = AmbushRuntime.factions();
        if (factions == null) {
            return;
        }
        ResourceLocation self = FactionDefinition.parseId(entry.faction);
        FactionBehavior behavior = behavior(runtime);
        BlockPos anchor = BlockPos.of(entry.anchor);
        Vec3 centre = Vec3.atCenterOf(anchor);
        double range = number(weapons, "range", 128.0);
        double rangeSq = range * range;
        List<Target> vesselTargets = new ArrayList<>();
        List<Target> entityTargets = new ArrayList<>();
        ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
        // Only live ship records in this entry's dimension are considered; failed records and
        // those awaiting cleanup are excluded.
        for (ShipRecord record : journal.entries()) {
            if (!record.dimension.equals(entry.dimension) || !record.hasShip()
                    || record.terminalFailure || record.cleanupRequested) {
                continue;
            }
            FactionOwnership.Identity theirs = journal.faction(record);
            // A target must pass both tests: the registry relation must be hostile, and the
            // entry's faction_behavior must engage that faction.
            if (theirs.present() && factions.relation(self, theirs.faction()).hostile()
                    && behavior.against(theirs.faction()).engages()) {
                Vec3 at = ConvoyRuntime.hullPosition(level, record);
                if (at != null) {
                    double distance = at.distanceToSqr(centre);
                    // The bound is strict, so a target at exactly range blocks is out of range.
                    if (distance < rangeSq) {
                        vesselTargets.add(new Target(at, "vessel:" + record.actionId, distance));
                    }
                }
            }
        }
        if (bool(weapons, "target_mobs", true)) {
            // The query box is a cube extending range blocks from the centre. The squared-distance
            // test below trims it to a sphere.
            AABB box = new AABB(centre, centre).inflate(range);
            for (Mob mob : level.getEntitiesOfClass(Mob.class, box,
                    candidate -> candidate.isAlive() && !candidate.isRemoved())) {
                ResourceLocation theirs = FactionMobs.factionOf(mob);
                // An untagged mob falls back to the factions that claim its entity type; the first
                // claimant hostile to this faction is used. The relation is checked again below,
                // together with faction_behavior.
                if (theirs == null) {
                    ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                    for (ResourceLocation claimant : factions.claimsOf(type).keySet()) {
                        if (factions.relation(self, claimant).hostile()) {
                            theirs = claimant;
                            break;
                        }
                    }
                }
                if (theirs == null || !factions.relation(self, theirs).hostile()
                        || !behavior.against(theirs).engages()) {
                    continue;
                }
                double distance = mob.position().distanceToSqr(centre);
                if (distance < rangeSq) {
                    // Mobs and players are aimed at mid-height of their bounding box rather than
                    // at their feet.
                    entityTargets.add(new Target(
                            mob.position().add(0.0, mob.getBbHeight() * 0.5, 0.0),
                            "mob:" + mob.getType().getDescriptionId(), distance));
                }
            }
        }
        if (bool(weapons, "target_players", true)) {
            for (ServerPlayer player : level.players()) {
                if (player.isSpectator() || !player.isAlive()) {
                    continue;
                }
                // With target_encounter_owner, the entry's owner is engaged whatever their faction
                // attitude; everyone else must be HOSTILE.
                boolean encounterOwner = bool(weapons, "target_encounter_owner", false)
                        && player.getUUID().equals(entry.ownerId);
                if (encounterOwner || factions.attitude(level.getServer(), player.getUUID(), self)
                        == FactionStanding.Attitude.HOSTILE) {
                    double distance = player.position().distanceToSqr(centre);
                    if (distance < rangeSq) {
                        entityTargets.add(new Target(
                                player.position().add(0.0, player.getBbHeight() * 0.5, 0.0),
                                "player:" + player.getGameProfile().getName(), distance));
                    }
                }
            }
        }
        List<Target> targets = rank(weapons, vesselTargets, entityTargets);
        if (targets.isEmpty()) {
            reportTargeting(entry, "no_legal_target", "no_legal_target");
            return;
        }
        JsonObject assembly = RuntimeStructureInitializer.object(runtime, "cannon_assembly");
        // Tolerance defaults to 12 degrees and is at least 1. The fire interval defaults to 100
        // ticks and is at least 20.
        double tolerance = Math.max(1.0, number(weapons, "alignment_tolerance_degrees", 12.0));
        long interval = (long) Math.max(20.0, number(weapons, "fire_interval_ticks", 100.0));
        int fired = 0;
        int mounts = 0;
        java.util.LinkedHashSet<String> engaged = new java.util.LinkedHashSet<>();
        // Each loaded mount with a cannon contraption tries targets in ranked order. It stops at
        // the first one it is aligned with, even if the trigger then fails, so it never falls
        // through to a lower-ranked target.
        for (BlockPos mountPos : RuntimeStructureInitializer.mountPositions(anchor, assembly)) {
            if (!level.isLoaded(mountPos)) {
                continue;
            }
            BlockEntity mount = level.getBlockEntity(mountPos);
            if (mount == null || !CbcCannonController.hasContraption(mount)) {
                continue;
            }
            mounts++;
            for (Target target : targets) {
                if (aligned(level, anchor, runtime, mount, mountPos, target.at(), tolerance,
                        bool(weapons, "require_clear_path", false))) {
                    if (pullTrigger(level, anchor, runtime, mountPos)) {
                        fired++;
                        engaged.add(target.label());
                    }
                    break;
                }
            }
        }
        // After any shot, the next scan waits for the fire interval. The release is scheduled
        // after fire_pulse_ticks (default 10, at least 1). Clearing weaponReport lets the next
        // hold-fire reason be logged again.
        if (fired > 0) {
            entry.nextWeaponAt = gameTime + interval;
            entry.weaponReleaseAt = gameTime
                    + (long) Math.max(1.0, number(weapons, "fire_pulse_ticks", 10.0));
            state.markDirty();
            entry.weaponReport = null;
            Ambush.debug("Microstructure weapon: runtime_id={} faction={} engaged={} vessels_seen={} entities_seen={} mounts_fired={}/{} tolerance={} top_target_range={}",
                    entry.id, entry.faction, String.join(",", engaged), vesselTargets.size(),
                    entityTargets.size(), fired, mounts, tolerance,
                    String.format(java.util.Locale.ROOT, "%.1f",
                            Math.sqrt(targets.getFirst().distanceSq())));
        } else {
            // The report key includes only the top target's label. Repeated scans with the same
            // top target log once, while the summary carries the counts and per-mount aim errors.
            reportTargeting(entry, "no_bearing:" + targets.getFirst().label(),
                    "no_bearing top=" + targets.getFirst().label()
                            + " vessels=" + vesselTargets.size()
                            + " entities=" + entityTargets.size()
                            + " mounts=" + mounts + " tolerance=" + tolerance
                            + " errors=[" + describeAimErrors(level, anchor, runtime,
                                    targets.getFirst().at()) + "]");
        }
    }

    /** The shortfall, spelled out: how far off bearing each mount is. */
    private static String describeAimErrors(ServerLevel level, BlockPos anchor, JsonObject runtime,
            Vec3 target) {
        // Uses the same aim source and yaw/pitch math as aligned, so the logged errors match the
        // test that rejected the shot. Returns "no-mounts" when the assembly lists none.
        JsonObject assembly = RuntimeStructureInitializer.object(runtime, "cannon_assembly");
        StringBuilder out = new StringBuilder();
        for (BlockPos mountPos : RuntimeStructureInitializer.mountPositions(anchor, assembly)) {
            if (out.length() > 0) {
                out.append(" ");
            }
            if (!level.isLoaded(mountPos)) {
                out.append(mountPos.toShortString()).append("=unloaded");
                continue;
            }
            float[] actual = fixedAim(runtime, anchor, mountPos);
            if (actual == null) {
                actual = CbcCannonController.aimAngles(level.getBlockEntity(mountPos));
            }
            if (actual == null) {
                out.append(mountPos.toShortString()).append("=no-mount");
                continue;
            }
            Vec3 delta = target.subtract(Vec3.atCenterOf(mountPos));
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // Yaw is atan2(x, -z) in degrees: a delta of (0,0,-1) gives 0 and (1,0,0) gives 90.
            // Pitch is positive upward.
            double yawError = Math.abs(ShipControlMath.wrapDegrees(
                    Math.toDegrees(Math.atan2(delta.x, -delta.z)) - actual[0]));
            double pitchError = Math.abs(
                    Math.toDegrees(Math.atan2(delta.y, horizontal)) - actual[1]);
            out.append(String.format(java.util.Locale.ROOT, "%s yaw=%.0f(off %.0f) pitch=%.0f(off %.0f)",
                    mountPos.toShortString(), actual[0], yawError, actual[1], pitchError));
        }
        return out.length() == 0 ? "no-mounts" : out.toString();
    }

    /** Vessels outrank entities unless JSON explicitly asks for nearest; the combined top-N holds. */
    private static List<Target> rank(JsonObject weapons, List<Target> vessels, List<Target> entities) {
        // Both lists are sorted in place; serviceWeapons only reads their sizes afterwards.
        // Example: a vessel 100 blocks away and a mob 10 blocks away rank vessel first by default,
        // but mob first when priority is "nearest" (case-insensitive).
        vessels.sort(java.util.Comparator.comparingDouble(Target::distanceSq));
        entities.sort(java.util.Comparator.comparingDouble(Target::distanceSq));
        List<Target> ranked = new ArrayList<>(vessels.size() + entities.size());
        ranked.addAll(vessels);
        ranked.addAll(entities);
        if ("nearest".equals(string(weapons, "priority", "vessels").toLowerCase(
                java.util.Locale.ROOT))) {
            ranked.sort(java.util.Comparator.comparingDouble(Target::distanceSq));
        }
        // Truncating copies the sublist, so the result does not depend on the backing list.
        return ranked.size() <= MAX_TARGETS ? ranked : new ArrayList<>(ranked.subList(0, MAX_TARGETS));
    }

    /** Hold-fire reasons are reported once per distinct cause, never every interval. */
    private static void reportTargeting(MicroStructureState.Entry entry, String key, String summary) {
        // When debug logging is off, weaponReport is not updated either. The same cause then still
        // logs once after debugging is turned on.
        if (!Ambush.debugLogging() || key.equals(entry.weaponReport)) {
            return;
        }
        entry.weaponReport = key;
        Ambush.debug("Microstructure weapon: runtime_id={} faction={} holding_fire={}",
                entry.id, entry.faction, summary);
    }

    /** In repeat mode, resubmits the configured cannon loads once per reload delay. */
    private static void reloadCannons(ServerLevel level, MicroStructureState.Entry entry,
            JsonObject runtime, long gameTime) {
        JsonObject weapons = RuntimeStructureInitializer.object(runtime, "weapons");
        // Any reload_mode other than "repeat" (case-insensitive), including the default "once",
        // disables reloading here.
        String mode = string(weapons, "reload_mode", "once").toLowerCase(java.util.Locale.ROOT);
        if (!"repeat".equals(mode)) {
            return;
        }
        long interval = (long) Math.max(20.0, number(weapons, "reload_delay_ticks", 100.0));
        if (gameTime < entry.nextReloadAt) {
            return;
        }
        // The next reload is scheduled before loading. A load that affects nothing still waits the
        // full interval, which defaults to 100 ticks and is at least 20.
        entry.nextReloadAt = gameTime + interval;
        // cannon_reloads takes precedence; an empty list falls back to the initial loads used
        // during activation.
        JsonArray reloads = RuntimeStructureInitializer.array(runtime, "cannon_reloads");
        if (reloads.isEmpty()) {
            reloads = RuntimeStructureInitializer.array(runtime, "initial_cannon_loads");
        }
        if (reloads.isEmpty()) {
            return;
        }
        RuntimeStructureInitializer.Result result = RuntimeStructureInitializer.loadCannons(
                level, BlockPos.of(entry.anchor), reloads);
        if (result.affected() > 0) {
            Ambush.debug("Microstructure reload: runtime_id={} reloaded={} next_in={}",
                    entry.id, result.affected(), interval);
        }
    }

    /** The bearing from the mount block to the target must be within tolerance on both yaw and
     * pitch; optionally the line of fire must be clear of blocks. */
    private static boolean aligned(ServerLevel level, BlockPos anchor, JsonObject runtime,
            BlockEntity mount, BlockPos mountPos, Vec3 target, double tolerance,
            boolean requireClearPath) {
        // A configured fixed aim takes precedence over the mount's reported angles.
        float[] actual = fixedAim(runtime, anchor, mountPos);
        // Without a configured aim, the angles come from the mount's block entity; null from both
        // sources means the mount cannot be judged.
        if (actual == null) {
            actual = CbcCannonController.aimAngles(mount);
        }
        if (actual == null) {
            return false;
        }
        Vec3 from = Vec3.atCenterOf(mountPos);
        Vec3 delta = target.subtract(from);
        double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // A target at the mount's centre has no defined bearing, so it is never counted as
        // aligned.
        if (horizontal < 1.0E-3 && Math.abs(delta.y) < 1.0E-3) {
            return false;
        }
        double desiredYaw = Math.toDegrees(Math.atan2(delta.x, -delta.z));
        double desiredPitch = Math.toDegrees(Math.atan2(delta.y, horizontal));
        double yawError = Math.abs(ShipControlMath.wrapDegrees(desiredYaw - actual[0]));
        // Pitch needs no wrapping: with a non-negative horizontal distance, atan2 keeps it within
        // -90 to 90 degrees.
        double pitchError = Math.abs(desiredPitch - actual[1]);
        // Both errors must be within tolerance. With the default 12, a 10-degree yaw error and a
        // 13-degree pitch error still reject the target.
        if (yawError > tolerance || pitchError > tolerance) {
            return false;
        }
        // The ray starts a block out along the bearing, past the mount's own collider.
        return !requireClearPath || level.clip(new ClipContext(from.add(delta.normalize()), target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, (Entity) null))
                .getType() == HitResult.Type.MISS;
    }

    /** Configured aim for one mount, from its "aim_local" vector, as yaw/pitch in degrees;
     * null when no usable aim is configured. */
    private static float[] fixedAim(JsonObject runtime, BlockPos anchor, BlockPos mountPos) {
        JsonObject weapons = RuntimeStructureInitializer.object(runtime, "weapons");
        // The first fire_controls entry that resolves to this mount and has a usable three-element
        // aim_local wins. Entries that fail any check are skipped.
        for (JsonElement raw : RuntimeStructureInitializer.array(weapons, "fire_controls")) {
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject control = raw.getAsJsonObject();
            BlockPos configured = RuntimeStructureInitializer.resolve(anchor, control);
            if (!mountPos.equals(configured) || !control.has("aim_local")) {
                continue;
            }
            JsonArray aim = control.getAsJsonArray("aim_local");
            if (aim.size() != 3) {
                continue;
            }
            double x = aim.get(0).getAsDouble();
            double y = aim.get(1).getAsDouble();
            double z = aim.get(2).getAsDouble();
            double horizontal = Math.sqrt(x * x + z * z);
            // A zero vector has no direction, so it is skipped rather than read as yaw 0, pitch 0.
            if (horizontal < 1.0E-6 && Math.abs(y) < 1.0E-6) {
                continue;
            }
            // Uses the same convention as aligned: aim_local [0,0,-1] gives yaw 0, pitch 0, and
            // [1,1,0] gives yaw 90, pitch 45.
            return new float[]{(float) Math.toDegrees(Math.atan2(x, -z)),
                    (float) Math.toDegrees(Math.atan2(y, horizontal))};
        }
        return null;
    }

    /** Pulses the mount's configured button when one is given, otherwise raises the mount's
     * fire_powered flag; true when a trigger was pulled. */
    private static boolean pullTrigger(ServerLevel level, BlockPos anchor, JsonObject runtime,
            BlockPos mountPos) {
        JsonObject weapons = RuntimeStructureInitializer.object(runtime, "weapons");
        for (JsonElement raw : RuntimeStructureInitializer.array(weapons, "fire_controls")) {
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject control = raw.getAsJsonObject();
            if (!mountPos.equals(RuntimeStructureInitializer.resolve(anchor, control))) {
                continue;
            }
            // The first matching control with button_local settles the outcome. A missing,
            // unloaded or already powered button returns false, with no fallback to the mount's
            // flag. A matching control without button_local lets the search continue.
            if (control.has("button_local")) {
                // The button offset is wrapped in an object under "offset" so the same resolve
                // call used for controls can place it relative to the anchor.
                JsonObject button = new JsonObject();
                button.add("offset", control.get("button_local"));
                BlockPos buttonPos = RuntimeStructureInitializer.resolve(anchor, button);
                if (buttonPos == null || !level.isLoaded(buttonPos)) {
                    return false;
                }
                BlockState before = level.getBlockState(buttonPos);
                if (before.hasProperty(BlockStateProperties.POWERED)
                        && !before.getValue(BlockStateProperties.POWERED)) {
                    BlockState after = before.setValue(BlockStateProperties.POWERED, true);
                    level.setBlock(buttonPos, after, Block.UPDATE_ALL);
                    level.updateNeighborsAt(buttonPos, after.getBlock());
                    // A block tick is scheduled one tick ahead for the button's own block logic.
                    // An already powered button does not count as a shot.
                    level.scheduleTick(buttonPos, after.getBlock(), 1);
                    Ambush.debug("Microstructure weapon native button pulse: mount={} button={}",
                            mountPos, buttonPos);
                    return true;
                }
                return false;
            }
        }
        BlockState before = level.getBlockState(mountPos);
        BooleanProperty fireFlag = null;
        // The flag is found by name among the state's boolean properties, so any block that
        // exposes fire_powered can be driven.
        for (Property<?> property : before.getProperties()) {
            if (property instanceof BooleanProperty flag && "fire_powered".equals(flag.getName())) {
                fireFlag = flag;
                break;
            }
        }
        // Raising the flag counts as a shot only when it was previously false. releaseFire lowers
        // it again after the pulse time.
        if (fireFlag != null && !before.getValue(fireFlag)) {
            BlockState after = before.setValue(fireFlag, true);
            level.setBlock(mountPos, after, Block.UPDATE_ALL);
            level.updateNeighborsAt(mountPos, after.getBlock());
            level.scheduleTick(mountPos, after.getBlock(), 1);
            return true;
        }
        return false;
    }

    /** Clears the fire_powered flag on every loaded mount that still has it set. */
    private static void releaseFire(ServerLevel level, MicroStructureState.Entry entry, JsonObject runtime) {
        BlockPos anchor = BlockPos.of(entry.anchor);
        JsonObject assembly = RuntimeStructureInitializer.object(runtime, "cannon_assembly");
        // All assembly mounts are cleared, not only those that fired. Buttons pulsed by
        // pullTrigger are not touched here.
        for (BlockPos mountPos : RuntimeStructureInitializer.mountPositions(anchor, assembly)) {
            if (!level.isLoaded(mountPos)) {
                continue;
            }
            BlockState before = level.getBlockState(mountPos);
            for (Property<?> property : before.getProperties()) {
                if (property instanceof BooleanProperty flag && "fire_powered".equals(flag.getName())) {
                    if (before.getValue(flag)) {
                        BlockState after = before.setValue(flag, false);
                        level.setBlock(mountPos, after, Block.UPDATE_ALL);
                        level.updateNeighborsAt(mountPos, after.getBlock());
                    }
                    // Only the first fire_powered property is considered, matching how pullTrigger
                    // finds it.
                    break;
                }
            }
        }
    }

    /** True when no crew is required or enough tracked crew members are still alive. */
    private static boolean crewed(ServerLevel level, MicroStructureState.Entry entry) {
        JsonObject runtime = entry.runtime();
        if (!bool(runtime, "requires_crew", false)) {
            return true;
        }
        // minimum_crew is at least 1 and truncated, so 2.7 requires 2. With requires_crew set, an
        // empty crew list never passes.
        int required = (int) Math.max(1.0, number(runtime, "minimum_crew", 1.0));
        int alive = 0;
        for (UUID member : entry.crew) {
            Entity found = level.getEntity(member);
            if (found instanceof LivingEntity living && living.isAlive() && !living.isRemoved()) {
                alive++;
            }
            // Counting stops as soon as enough crew are found. Resetting crewGateReported lets a
            // later crew shortfall be logged again.
            if (alive >= required) {
                entry.crewGateReported = false;
                return true;
            }
        }
        // The crew gate is logged once per shortfall rather than on every call.
        if (Ambush.debugLogging() && !entry.crewGateReported) {
            entry.crewGateReported = true;
            Ambush.debug("Microstructure runtime: runtime_id={} stage={} gate=CREW alive={} required={} tracked={}",
                    entry.id, entry.stage, alive, required, entry.crew.size());
        }
        return false;
    }

    /**
     * A faction_behavior value that fails to parse falls back to FactionBehavior.NONE instead of
     * aborting the service pass.
     */
    private static FactionBehavior behavior(JsonObject runtime) {
        try {
            return FactionBehavior.parse(runtime.get("faction_behavior"));
        } catch (RuntimeException invalid) {
            return FactionBehavior.NONE;
        }
    }

    /**
     * Any missing, null or non-primitive value yields the fallback.
     */
    private static String string(JsonObject object, String key, String fallback) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                ? object.get(key).getAsString() : fallback;
    }

    /**
     * Missing or non-primitive values, or ones whose conversion throws, yield the fallback.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException notABoolean) {
            return fallback;
        }
    }

    /**
     * Non-numeric text such as "abc" throws and yields the fallback. NaN and infinite values also
     * fall back, so later arithmetic only sees finite numbers.
     */
    private static double number(JsonObject object, String key, double fallback) {
        if (object == null || !object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        try {
            double value = object.get(key).getAsDouble();
            return Double.isFinite(value) ? value : fallback;
        } catch (RuntimeException notANumber) {
            return fallback;
        }
    }

}
