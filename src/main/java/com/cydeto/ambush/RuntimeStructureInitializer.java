/*
 * Applies authored runtime stages, read from JSON, to blocks placed relative to an anchor
 * position: redstone and engine activations, a staged cannon assembly sequence, and cannon
 * loading. Each stage method returns a Result that is either finished with a count of affected
 * blocks or a retry with a reason, so a caller can run the same stage again on later ticks. An
 * unloaded chunk at any needed position returns a retry at once, leaving earlier entries already
 * written. Cannon assembly keeps its lever progress in a caller-supplied set of completed stage
 * names, so repeated calls step through release, settle, throw and then mount assembly.
 * Contraption checks and load setup are delegated to CbcCannonController.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** Applies runtime redstone, cannon assembly and cannon load stages to a placed structure. */
final class RuntimeStructureInitializer {
    /**
     * Stage names as strings; within this class only the two lever names are used, as markers
     * added to the completed set in assembleCannons.
     */
    static final String STAGE_REDSTONE = "redstone";
    static final String STAGE_ENGINES = "engines";
    static final String STAGE_CANNON_ASSEMBLY = "cannon_assembly";
    static final String STAGE_CANNON_LEVERS = "cannon_levers";
    /** Stage marking that the authored levers were released before being thrown. */
    static final String STAGE_CANNON_LEVERS_OFF = "cannon_levers_off";
    static final String STAGE_CANNON_LOADS = "cannon_loads";

    private RuntimeStructureInitializer() {}

    /**
     * A complete result carries the affected count and reason "ok"; a retry always carries zero
     * affected and a reason such as "chunk_not_loaded" or "mounts_not_assembled:2".
     */
    record Result(boolean complete, int affected, String reason) {
        static Result done(int affected) {
            return new Result(true, affected, "ok");
        }

        static Result retry(String reason) {
            return new Result(false, 0, reason);
        }
    }

    /**
     * Missing or non-array values give a fresh empty array, so callers can loop without a null
     * check, while object returns null for the same case.
     */
    static JsonArray array(JsonObject runtime, String key) {
        return runtime != null && runtime.has(key) && runtime.get(key).isJsonArray() ? runtime.getAsJsonArray(key)
                : new JsonArray();
    }

    static JsonObject object(JsonObject runtime, String key) {
        return runtime != null && runtime.has(key) && runtime.get(key).isJsonObject()
                ? runtime.getAsJsonObject(key) : null;
    }

    /**
     * Non-object entries and entries without a usable position are skipped. The first unloaded
     * position stops the pass with a retry, so the next call re-applies every entry from the
     * start, including ones already written.
     */
    static Result applyRedstone(ServerLevel level, BlockPos anchor, JsonArray activations) {
        int changed = 0;
        for (JsonElement raw : activations) {
            if (!raw.isJsonObject()) continue;
            JsonObject activation = raw.getAsJsonObject();
            BlockPos pos = resolve(anchor, activation);
            if (pos == null) continue;
            if (!level.isLoaded(pos)) return Result.retry("chunk_not_loaded");
            // Signal defaults to 15 and is clamped, so 20 becomes 15 and -3 becomes 0.
            int signal = clamp(integer(activation, "signal", 15), 0, 15);
            if (applyOne(level, pos, signal, bool(activation, "force_redstone_edge", true))) {
                changed++;
            }
        }
        return Result.done(changed);
    }

    /** Engines are activated through the same redstone path. */
    static Result applyEngines(ServerLevel level, BlockPos anchor, JsonArray activations) {
        return applyRedstone(level, anchor, activations);
    }

    /**
     * Builds the wanted state from the current one: the analog property gets the signal, and
     * POWERED and LIT, where present, become true only for a signal above zero. Returns true when
     * a block write happened.
     */
    private static boolean applyOne(ServerLevel level, BlockPos pos, int signal, boolean forceEdge) {
        BlockState before = level.getBlockState(pos);
        BlockState target = before;
        boolean powered = signal > 0;
        Property<?> analog = analogProperty(before);
        if (analog instanceof IntegerProperty power) {
            // Clamps to the property's own value range, so a property with values 0 to 7 given
            // signal 15 is set to 7.
            int clamped = Math.max(power.getPossibleValues().stream().min(Integer::compare).orElse(0),
                    Math.min(power.getPossibleValues().stream().max(Integer::compare).orElse(15), signal));
            target = before.setValue(power, clamped);
        }
        if (before.hasProperty(BlockStateProperties.POWERED)) {
            target = target.setValue(BlockStateProperties.POWERED, powered);
        }
        if (before.hasProperty(BlockStateProperties.LIT)) {
            target = target.setValue(BlockStateProperties.LIT, powered);
        }
        if (target.equals(before)) {
            // Already in the wanted state: pulse off and back on so a fresh redstone edge is seen.
            if (forceEdge && powered) {
                // The released state only clears POWERED and drops the analog value to its
                // minimum; LIT is left as it is.
                BlockState released = before;
                if (before.hasProperty(BlockStateProperties.POWERED)) {
                    released = released.setValue(BlockStateProperties.POWERED, false);
                }
                if (analog instanceof IntegerProperty power) {
                    released = released.setValue(power, power.getPossibleValues().stream().min(Integer::compare)
                            .orElse(0));
                }
                // Nothing could be released, for example a block with only LIT, so no pulse is
                // possible and nothing counts as changed.
                if (released.equals(before)) return false;
                write(level, pos, released);
                write(level, pos, before);
                return true;
            }
            return false;
        }
        write(level, pos, target);
        return true;
    }

    /**
     * Takes the first integer property named power, signal or level in any case; with none found,
     * applyOne touches only the boolean flags.
     */
    private static Property<?> analogProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integer) {
                String name = integer.getName().toLowerCase(Locale.ROOT);
                if (name.equals("power") || name.equals("signal") || name.equals("level")) return integer;
            }
        }
        return null;
    }

    private static void write(ServerLevel level, BlockPos pos, BlockState state) {
        // UPDATE_ALL notifies clients and neighbours; the extra neighbour update passes the new
        // block as the source so adjacent redstone re-reads it.
        level.setBlock(pos, state, Block.UPDATE_ALL);
        level.updateNeighborsAt(pos, state.getBlock());
    }
    /** Waits for the mount block entities, releases and then throws the authored levers, then raises
     * each mount's assembly flag until every mount reports an assembled contraption. */
    static Result assembleCannons(ServerLevel level, BlockPos anchor, JsonObject assembly, Set<String> completed,
            long ticksSincePlacement) {
        // No assembly entry means nothing to do, reported as finished with zero mounts.
        if (assembly == null) return Result.done(0);
        // Defaults to 60 ticks and a negative value is treated as 0; nothing happens before this
        // many ticks since placement.
        long leverDelay = Math.max(0, integer(assembly, "lever_delay_ticks", 60));
        if (ticksSincePlacement < leverDelay) return Result.retry("waiting_for_lever_delay");
        JsonArray mountList = assembly.has("mount_positions") && assembly.get("mount_positions").isJsonArray()
                ? assembly.getAsJsonArray("mount_positions") : new JsonArray();
        // Every mount must have its block entity before any lever is touched; a missing one
        // returns a retry.
        for (JsonElement raw : mountList) {
            BlockPos pos = resolveOffset(anchor, raw);
            if (pos == null) continue;
            if (!level.isLoaded(pos)) return Result.retry("chunk_not_loaded");
            if (level.getBlockEntity(pos) == null) return Result.retry("mount_block_entity_not_ready");
        }
        JsonArray levers = assembly.has("levers") && assembly.get("levers").isJsonArray()
                ? assembly.getAsJsonArray("levers") : new JsonArray();
        if (!levers.isEmpty()) {
            // Gap defaults to 40 and is at least 1. With defaults, a call at tick 60 or later
            // releases the levers, and the throw waits for a call at tick 100 or later.
            long gap = Math.max(1, integer(assembly, "lever_gap_ticks", 40));
            // Release: force every authored lever to its off state once, before any throw.
            if (completed == null || completed.add(STAGE_CANNON_LEVERS_OFF)) {
                for (JsonElement raw : levers) {
                    BlockPos leverPos = resolveOffset(anchor, raw);
                    if (leverPos == null) continue;
                    if (!level.isLoaded(leverPos)) return Result.retry("chunk_not_loaded");
                    applyOne(level, leverPos, 0, false);
                }
                // Returning here puts the throw on a later call, after the settle gap, instead of
                // in the same tick as the release.
                return Result.retry("lever_released");
            }
            if (ticksSincePlacement < leverDelay + gap) return Result.retry("lever_settling");
            // Set.add returns false once the marker is recorded, so levers are thrown a single
            // time and later calls fall through to mount assembly.
            if (completed.add(STAGE_CANNON_LEVERS)) {
                for (JsonElement raw : levers) {
                    BlockPos leverPos = resolveOffset(anchor, raw);
                    if (leverPos == null) continue;
                    if (!level.isLoaded(leverPos)) return Result.retry("chunk_not_loaded");
                    // Throws with a forced edge, so a lever already in the on state is pulsed off
                    // and on again.
                    applyOne(level, leverPos, clamp(integer(assembly, "lever_signal", 15), 0, 15), true);
                }
                return Result.retry("lever_thrown");
            }
        }
        // Then drive the mount blocks themselves until each has an assembled contraption.
        JsonArray mounts = assembly.has("mount_positions") && assembly.get("mount_positions").isJsonArray()
                ? assembly.getAsJsonArray("mount_positions") : new JsonArray();
        // Ticks until the scheduled block tick, default 2, kept between 1 and 40.
        int delay = clamp(integer(assembly, "assembly_tick_delay", 2), 1, 40);
        int assembled = 0;
        int pending = 0;
        // Each resolved mount ends as assembled or pending; mounts without a block entity or
        // without an assembly_powered flag stay pending too.
        for (JsonElement raw : mounts) {
            BlockPos pos = resolveOffset(anchor, raw);
            if (pos == null) continue;
            if (!level.isLoaded(pos)) return Result.retry("chunk_not_loaded");
            BlockEntity mount = level.getBlockEntity(pos);
            if (mount == null) {
                pending++;
                continue;
            }
            if (CbcCannonController.hasContraption(mount)) {
                assembled++;
                continue;
            }
            // Set the mount's own assembly_powered flag and schedule a block tick for it.
            BlockState before = level.getBlockState(pos);
            BooleanProperty assemblyFlag = null;
            for (Property<?> property : before.getProperties()) {
                if (property instanceof BooleanProperty flag && "assembly_powered".equals(flag.getName())) {
                    assemblyFlag = flag;
                    break;
                }
            }
            if (assemblyFlag == null) {
                pending++;
                continue;
            }
            // Writes only when the flag is still false, avoiding a redundant block update.
            BlockState after = before.getValue(assemblyFlag) ? before : before.setValue(assemblyFlag, true);
            if (!after.equals(before)) write(level, pos, after);
            // The tick is scheduled on every pass, also when the flag was already set.
            level.scheduleTick(pos, after.getBlock(), delay);
            pending++;
        }
        // Finished only when no mount is pending; the affected count is the number of assembled
        // mounts.
        return pending == 0 ? Result.done(assembled) : Result.retry("mounts_not_assembled:" + pending);
    }

    /** Initializes each assembled cannon mount from its load entry. */
    static Result loadCannons(ServerLevel level, BlockPos anchor, JsonArray loads) {
        // A retry runs every entry again, so mounts that already loaded are initialized once more
        // on the next call.
        int loaded = 0;
        int failed = 0;
        for (JsonElement raw : loads) {
            if (!raw.isJsonObject()) continue;
            JsonObject load = raw.getAsJsonObject();
            BlockPos pos = resolve(anchor, load);
            if (pos == null) continue;
            if (!level.isLoaded(pos)) return Result.retry("chunk_not_loaded");
            BlockEntity mount = level.getBlockEntity(pos);
            // A mount without an assembled contraption counts as failed rather than being skipped,
            // which keeps the stage in retry.
            if (mount == null || !CbcCannonController.hasContraption(mount)) {
                failed++;
                continue;
            }
            if (CbcCannonController.initialize(level, mount, load)) loaded++;
            else failed++;
        }
        return failed == 0 ? Result.done(loaded) : Result.retry("loads_incomplete:" + failed);
    }

    /**
     * Uses the same offset rules as assembly and drops malformed entries; a missing assembly or
     * mount list gives an empty list.
     */
    static List<BlockPos> mountPositions(BlockPos anchor, JsonObject assembly) {
        List<BlockPos> positions = new ArrayList<>();
        if (assembly == null || !assembly.has("mount_positions") || !assembly.get("mount_positions").isJsonArray())
            return positions;
        for (JsonElement raw : assembly.getAsJsonArray("mount_positions")) {
            BlockPos pos = resolveOffset(anchor, raw);
            if (pos != null) positions.add(pos);
        }
        return positions;
    }

    /**
     * The first key present wins, in the order offset, local, mount_local; if its value is
     * malformed the result is null and later keys are not tried.
     */
    static BlockPos resolve(BlockPos anchor, JsonObject entry) {
        for (String key : List.of("offset", "local", "mount_local")) {
            if (entry.has(key)) return resolveOffset(anchor, entry.get(key));
        }
        return null;
    }

    private static BlockPos resolveOffset(BlockPos anchor, JsonElement raw) {
        // Needs exactly three elements; anchor (10, 64, 10) with [1, -2, 3] gives (11, 62, 13).
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().size() != 3) return null;
        JsonArray values = raw.getAsJsonArray();
        try {
            return anchor.offset(values.get(0).getAsInt(), values.get(1).getAsInt(), values.get(2).getAsInt());
        } catch (RuntimeException notAnOffset) {
            return null;
        }
    }

    /**
     * Missing keys, non-primitive values and values getAsInt cannot parse all give the fallback.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsInt() : fallback;
        } catch (RuntimeException notANumber) {
            return fallback;
        }
    }

    /**
     * Missing keys and non-primitive values give the fallback instead of failing.
     */
    private static boolean bool(JsonObject object, String key, boolean fallback) {
        try {
            return object != null && object.has(key) && object.get(key).isJsonPrimitive()
                    ? object.get(key).getAsBoolean() : fallback;
        } catch (RuntimeException notABoolean) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        // Assumes min is not above max; for example clamp(50, 1, 40) gives 40.
        return Math.max(min, Math.min(max, value));
    }
}
