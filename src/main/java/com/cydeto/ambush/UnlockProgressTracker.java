/*
 * Advances per-player unlock progress for each ambush definition whose raw JSON holds an
 * unlock.progress object, driven by kills, block breaks, portal use and periodic position samples.
 * Each entry point filters definitions by event type and context, then goes through addProgress.
 * addProgress handles the optional time window and calls tryUnlock, which records the unlock tick
 * once progress meets the required amount and any required kills are counted. Persistent values
 * live in AmbushState and are saved once per call when anything changed. The last position,
 * dimension and y-side of each player are held only in memory here and are cleared by reset.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks per-player unlock progress for ambush definitions.
 */
final class UnlockProgressTracker {
    /**
     * Upper clamp for stored progress, so repeated sampling cannot grow a value without bound.
     */
    private static final double MAX_PROGRESS = 1_000_000_000.0;

    /**
     * Position and dimension from the previous sample or portal use, keyed by player; sample
     * measures travel against these.
     */
    private final Map<UUID, Vec3> lastPositions = new HashMap<>();
    private final Map<UUID, String> lastDimensions = new HashMap<>();
    /**
     * Per player and definition id, the last side of the y threshold seen: -1 below, 1 above, and
     * absent when no side is known yet.
     */
    private final Map<UUID, Map<String, Integer>> yLevelSides = new HashMap<>();

    void reset() {
        lastPositions.clear();
        lastDimensions.clear();
        yLevelSides.clear();
    }

    /**
     * A kill is checked twice per definition: against the required_kills selectors, which feed a
     * separate capped counter, and as a progress event. With require_each_entity a selector adds
     * progress only the first time it matches within the current set, so two kills under one
     * selector add 1, not 2.
     */
    void recordKill(ServerPlayer player, LivingEntity entity, AmbushRegistry registry, AmbushState state, long tick) {
        boolean changed = false;
        for (AmbushDefinition definition : registry.all()) {
            JsonObject progress = progress(definition);
            if (progress == null || !trackable(definition, state, player.getUUID())) {
                continue;
            }
            if (matchesRequiredKill(entity, progress)) {
                String counter = requiredKillCounter(definition.id());
                int target = requiredKillCount(progress);
                int current = state.counters(player.getUUID()).getOrDefault(counter, 0);
                // The counter stops at the target, so kills beyond it report no change.
                if (current < target) {
                    state.counters(player.getUUID()).put(counter, current + 1);
                    changed = true;
                }
                // Retried here because the last required kill may be all that is missing once
                // progress is already full.
                changed |= tryUnlock(player, definition, state, tick);
            }
            String event = event(progress);
            if (!event.equals("kill") && !event.equals("kill_at_structure")) {
                continue;
            }
            String selector = matchingEntitySelector(entity, progress);
            if (selector == null || !contextMatches(player, progress)) {
                continue;
            }
            // Without require_each_entity every matching kill adds one unit.
            if (!requiresEachEntity(progress)) {
                changed |= addProgress(player, definition, state, 1.0, tick);
                continue;
            }
            Set<String> sources = state.unlockEntityRequirements(player.getUUID())
                    .computeIfAbsent(definition.id(), ignored -> new HashSet<>());
            if (sources.add(selector)) {
                changed |= addProgress(player, definition, state, 1.0, tick);
                // A window this kill opened starts with an empty set: the kill's own entity stays in it.
                state.unlockEntityRequirements(player.getUUID())
                        .computeIfAbsent(definition.id(), ignored -> new HashSet<>()).add(selector);
            }
        }
        // State is written at most once per call, however many definitions advanced.
        if (changed) {
            state.saveState();
        }
    }

    /**
     * Adds one unit per broken block for mine_block definitions; the block state from before the
     * break is matched against the block selectors, and the position supplies the y filter.
     */
    void recordBlockBreak(ServerPlayer player, BlockState before, BlockPos position,
                          AmbushRegistry registry, AmbushState state, long tick) {
        boolean changed = false;
        for (AmbushDefinition definition : registry.all()) {
            JsonObject progress = progress(definition);
            if (progress == null || !event(progress).equals("mine_block")
                    || !trackable(definition, state, player.getUUID())
                    || !matchesBlock(before, progress)
                    || !matchesMiningY(position.getY(), progress)
                    || !contextMatches(player, progress)) {
                continue;
            }
            changed |= addProgress(player, definition, state, 1.0, tick);
        }
        if (changed) {
            state.saveState();
        }
    }

    void recordPortalUse(ServerPlayer player, String from, String to,
                         AmbushRegistry registry, AmbushState state, long tick) {
        // Rebase the travel sample on the arrival point so the portal jump is not counted as distance.
        lastPositions.put(player.getUUID(), player.position());
        // Storing the destination dimension stops the next sample from treating the arrival as a
        // dimension change, so travel resumes from the arrival point.
        lastDimensions.put(player.getUUID(), to);
        boolean changed = false;
        for (AmbushDefinition definition : registry.all()) {
            JsonObject progress = progress(definition);
            // A missing from_dimensions or to_dimensions list accepts any dimension.
            if (progress == null || !event(progress).equals("portal_use")
                    || !trackable(definition, state, player.getUUID())
                    || !matchesList(progress, "from_dimensions", from)
                    || !matchesList(progress, "to_dimensions", to)
                    || !contextMatches(player, progress)) {
                continue;
            }
            changed |= addProgress(player, definition, state, 1.0, tick);
        }
        if (changed) {
            state.saveState();
        }
    }

    /**
     * Residence events add a fixed 20 per call, in the same units as duration_ticks and
     * duration_seconds × 20.
     */
    void sample(ServerPlayer player, AmbushRegistry registry, AmbushState state, long tick) {
        UUID id = player.getUUID();
        String dimension = player.serverLevel().dimension().location().toString();
        Vec3 position = player.position();
        Vec3 previous = lastPositions.put(id, position);
        String previousDimension = lastDimensions.put(id, dimension);
        // Distance is zero on the first sample and after any dimension change, because positions
        // in different dimensions cannot be compared.
        double traveled = previous == null || !dimension.equals(previousDimension)
                ? 0.0
                : previous.distanceTo(position);

        boolean changed = false;
        for (AmbushDefinition definition : registry.all()) {
            JsonObject progress = progress(definition);
            if (progress == null || !trackable(definition, state, id)) {
                continue;
            }
            switch (event(progress)) {
                case "y_level_crossing" -> changed |= sampleYCrossing(player, definition, progress, state, tick);
                case "travel_distance" -> {
                    // Steps longer than maximum_sample_distance (default 128) are dropped rather
                    // than clamped, so a 500-block jump adds nothing.
                    double maximum = number(progress, "maximum_sample_distance", 128.0);
                    if (traveled > 0.0 && traveled <= maximum && contextMatches(player, progress)) {
                        changed |= addProgress(player, definition, state, traveled, tick);
                    }
                }
                case "biome_time" -> changed |= sampleResidence(
                        player,
                        definition,
                        progress,
                        state,
                        tick,
                        contextMatches(player, progress)
                );
                // Progress accrues only while riding a Boat; otherwise the reset path in
                // sampleResidence runs.
                case "boat_time" -> changed |= sampleResidence(
                        player,
                        definition,
                        progress,
                        state,
                        tick,
                        player.getVehicle() instanceof Boat && contextMatches(player, progress)
                );
                default -> {
                }
            }
        }
        if (changed) {
            state.saveState();
        }
    }

    /**
     * Detects crossings of y_level with a dead zone. With threshold 64 and hysteresis 2, y ≤ 62 is
     * below, y ≥ 66 is above, and 63 to 65 keeps the last side. Outside the required context
     * nothing is recorded, so the next reading compares against the earlier side.
     */
    private boolean sampleYCrossing(ServerPlayer player, AmbushDefinition definition, JsonObject progress,
                                    AmbushState state, long tick) {
        if (!contextMatches(player, progress)) {
            return false;
        }
        int threshold = integer(progress, "y_level", 64);
        int hysteresis = integer(progress, "hysteresis", 1);
        int y = player.blockPosition().getY();
        int side = y <= threshold - hysteresis ? -1 : y >= threshold + hysteresis ? 1 : 0;
        Map<String, Integer> sides = yLevelSides.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        int previous = sides.getOrDefault(definition.id(), 0);
        // A dead-zone reading never overwrites the stored side, so hovering near the line cannot
        // count twice.
        if (side != 0) {
            sides.put(definition.id(), side);
        }
        // The first known side only seeds the state; progress comes only on a later flip to the
        // opposite side.
        if (previous == 0 || side == 0 || previous == side) {
            return false;
        }
        // up requires below-to-above and down requires above-to-below; any other value accepts
        // both directions.
        String direction = string(progress, "direction", "either");
        if (direction.equals("up") && !(previous < 0 && side > 0)) {
            return false;
        }
        if (direction.equals("down") && !(previous > 0 && side < 0)) {
            return false;
        }
        return addProgress(player, definition, state, 1.0, tick);
    }

    /**
     * Adds 20 while conditions hold. Otherwise, when reset_on_exit is on (default true), the
     * definition is not yet unlocked and some progress exists, that progress is cleared and the
     * call reports a change.
     */
    private boolean sampleResidence(ServerPlayer player, AmbushDefinition definition, JsonObject progress,
                                    AmbushState state, long tick, boolean conditionsMatch) {
        if (conditionsMatch) {
            return addProgress(player, definition, state, 20.0, tick);
        }
        if (!booleanValue(progress, "reset_on_exit", true)
                || state.unlockedAt(player.getUUID()).containsKey(definition.id())
                || state.unlockProgress(player.getUUID()).getOrDefault(definition.id(), 0.0) <= 0.0) {
            return false;
        }
        resetProgress(player.getUUID(), definition.id(), state);
        return true;
    }

    /**
     * Rejects NaN, infinite, zero and negative amounts. With a window and no unlock yet, progress
     * arriving with no window open or after it expired wipes earlier progress and opens a new
     * window at this tick. A 200-tick window started at tick 1000 resets on progress at tick 1200.
     */
    private boolean addProgress(ServerPlayer player, AmbushDefinition definition, AmbushState state,
                                double amount, long tick) {
        if (!Double.isFinite(amount) || amount <= 0.0) {
            return false;
        }
        UUID id = player.getUUID();
        JsonObject progress = progress(definition);
        long windowTicks = windowTicks(progress);
        boolean unlocked = state.unlockedAt(id).containsKey(definition.id());
        if (windowTicks > 0 && !unlocked) {
            Long started = state.unlockWindowStarts(id).get(definition.id());
            if (started == null || tick - started >= windowTicks) {
                resetProgress(id, definition.id(), state);
                state.unlockWindowStarts(id).put(definition.id(), tick);
            }
        }
        required(progress);
        double current = state.unlockProgress(id).getOrDefault(definition.id(), 0.0);
        // Clamped at MAX_PROGRESS; once there, further amounts leave the value equal and report no
        // change.
        double updated = Math.min(MAX_PROGRESS, current + amount);
        if (updated == current) {
            return false;
        }
        state.unlockProgress(id).put(definition.id(), updated);
        // The caller gets true because progress moved, whether or not this call unlocks.
        tryUnlock(player, definition, state, tick);
        return true;
    }

    /**
     * Records the unlock tick only when progress reaches required(progress) and any required_kills
     * count is met; an already unlocked definition returns false.
     */
    private boolean tryUnlock(ServerPlayer player, AmbushDefinition definition, AmbushState state, long tick) {
        UUID id = player.getUUID();
        if (state.unlockedAt(id).containsKey(definition.id())) {
            return false;
        }
        JsonObject progress = progress(definition);
        if (progress == null || state.unlockProgress(id).getOrDefault(definition.id(), 0.0) < required(progress)
                || !hasRequiredKills(id, definition, progress, state)) {
            return false;
        }
        state.unlockedAt(id).put(definition.id(), tick);
        return true;
    }

    /**
     * Clears progress, seen entity selectors, window start and activation time for one definition,
     * leaving the unlock time, counters and completed unlocks as they are.
     */
    private void resetProgress(UUID player, String id, AmbushState state) {
        state.unlockProgress(player).remove(id);
        state.unlockEntityRequirements(player).remove(id);
        state.unlockWindowStarts(player).remove(id);
        state.unlockActivatedAt(player).remove(id);
    }

    /**
     * first_unlock_weight applies until the player has the counter unlock:first_attempt:<id>.
     * After that the base weight is used, optionally scaled by unlock progress, with the required
     * amount as the default start.
     */
    static double effectiveWeight(AmbushDefinition definition, AmbushState state, UUID player) {
        if (definition.raw().has("first_unlock_weight")
                && !state.counters(player).containsKey("unlock:first_attempt:" + definition.id())) {
            return definition.raw().get("first_unlock_weight").getAsDouble();
        }
        double base = definition.weight();
        if (!definition.raw().has("weight_scaling") || !definition.raw().get("weight_scaling").isJsonObject()) {
            return base;
        }
        JsonObject scaling = definition.raw().getAsJsonObject("weight_scaling");
        JsonObject progress = progress(definition);
        double current = progress == null ? 0.0 : state.unlockProgress(player).getOrDefault(definition.id(), 0.0);
        double fallbackStart = progress == null ? 0.0 : required(progress);
        return scaledWeight(base, current, fallbackStart, scaling);
    }

    /**
     * Progress above start raises the weight linearly or as a multiplier, then the result is
     * clamped to minimum and maximum. Base 10, current 15, start 10, per_unit 2: linear gives 10 +
     * 5×2 = 20, and multiplier gives 10 × (1 + 10) = 110.
     */
    static double scaledWeight(double base, double current, double fallbackStart, JsonObject scaling) {
        double start = scaling.has("start_at") ? scaling.get("start_at").getAsDouble() : fallbackStart;
        double excess = Math.max(0.0, current - start);
        double perUnit = number(scaling, "per_unit", 1.0);
        String mode = string(scaling, "mode", "linear");
        double result = mode.equals("multiplier")
                ? base * (1.0 + excess * perUnit)
                : base + excess * perUnit;
        double minimum = number(scaling, "minimum", 0.0);
        double maximum = number(scaling, "maximum", 1_000_000.0);
        return Math.max(minimum, Math.min(maximum, result));
    }

    /**
     * The target depends on the event. For require_each_entity it is the number of entity
     * selectors, at least 1. For travel it is distance, and for residence duration_ticks before
     * duration_seconds × 20. Otherwise count applies, default 1.
     */
    static double required(JsonObject progress) {
        if (requiresEachEntity(progress)) {
            return Math.max(1, selectors(progress, "entity", "entities").size());
        }
        String event = event(progress);
        if (event.equals("travel_distance") && progress.has("distance")) {
            return progress.get("distance").getAsDouble();
        }
        if ((event.equals("biome_time") || event.equals("boat_time")) && progress.has("duration_ticks")) {
            return progress.get("duration_ticks").getAsDouble();
        }
        if ((event.equals("biome_time") || event.equals("boat_time")) && progress.has("duration_seconds")) {
            return progress.get("duration_seconds").getAsDouble() * 20.0;
        }
        return number(progress, "count", 1.0);
    }

    /**
     * Window length in ticks; time_window_ticks wins over time_window_seconds × 20, and 0 means no
     * window.
     */
    static long windowTicks(JsonObject progress) {
        if (progress.has("time_window_ticks")) {
            return progress.get("time_window_ticks").getAsLong();
        }
        if (progress.has("time_window_seconds")) {
            return progress.get("time_window_seconds").getAsLong() * 20L;
        }
        return 0L;
    }

    /**
     * Event names are lowercased, and a missing event defaults to kill.
     */
    static String event(JsonObject progress) {
        return string(progress, "event", "kill");
    }

    /**
     * Returns null when unlock or unlock.progress is missing or not an object; every entry point
     * then skips the definition.
     */
    private static JsonObject progress(AmbushDefinition definition) {
        if (!definition.raw().has("unlock") || !definition.raw().get("unlock").isJsonObject()) {
            return null;
        }
        JsonObject unlock = definition.raw().getAsJsonObject("unlock");
        return unlock.has("progress") && unlock.get("progress").isJsonObject()
                ? unlock.getAsJsonObject("progress")
                : null;
    }

    /**
     * Callers check progress(definition) first, so unlock is known to be an object here. Once an
     * id is completed, progress stops unless unlock.repeatable is true.
     */
    private static boolean trackable(AmbushDefinition definition, AmbushState state, UUID player) {
        JsonObject unlock = definition.raw().getAsJsonObject("unlock");
        boolean repeatable = booleanValue(unlock, "repeatable", false);
        return repeatable || !state.completedUnlocks(player).contains(definition.id());
    }

    private static boolean requiresEachEntity(JsonObject progress) {
        return booleanValue(progress, "require_each_entity", false);
    }

    private static boolean matchesRequiredKill(LivingEntity entity, JsonObject progress) {
        return progress.has("required_kills")
                && progress.get("required_kills").isJsonObject()
                && matchingEntitySelector(entity, progress.getAsJsonObject("required_kills")) != null;
    }

    private static boolean hasRequiredKills(UUID player, AmbushDefinition definition, JsonObject progress,
                                            AmbushState state) {
        if (!progress.has("required_kills") || !progress.get("required_kills").isJsonObject()) {
            return true;
        }
        String counter = requiredKillCounter(definition.id());
        return state.counters(player).getOrDefault(counter, 0) >= requiredKillCount(progress);
    }

    /**
     * Zero when there is no required_kills object; otherwise its count, at least 1.
     */
    private static int requiredKillCount(JsonObject progress) {
        return progress.has("required_kills") && progress.get("required_kills").isJsonObject()
                ? Math.max(1, integer(progress.getAsJsonObject("required_kills"), "count", 1))
                : 0;
    }

    private static String requiredKillCounter(String definitionId) {
        return "unlock:required_kills:" + definitionId;
    }

    /**
     * Returns the first selector that matches, either an exact entity type id or a #tag. A tag
     * that fails to parse is logged and skipped without ending the loop, and an empty selector
     * list matches nothing.
     */
    private static String matchingEntitySelector(LivingEntity entity, JsonObject progress) {
        List<String> selectors = selectors(progress, "entity", "entities");
        if (selectors.isEmpty()) {
            return null;
        }
        String id = entity.getType().builtInRegistryHolder().key().location().toString();
        for (String selector : selectors) {
            if (selector.equals(id)) {
                return selector;
            }
            if (selector.startsWith("#")) {
                try {
                    TagKey<EntityType<?>> tag = TagKey.create(
                            Registries.ENTITY_TYPE,
                            ResourceLocation.parse(selector.substring(1))
                    );
                    if (entity.getType().builtInRegistryHolder().is(tag)) {
                        return selector;
                    }
                } catch (RuntimeException exception) {
                    Ambush.LOGGER.warn("Invalid unlock entity selector {}", selector);
                }
            }
        }
        return null;
    }

    /**
     * Uses the same exact-id and #tag rules as entity selectors; a definition listing no blocks
     * matches no block.
     */
    private static boolean matchesBlock(BlockState state, JsonObject progress) {
        List<String> selectors = selectors(progress, "block", "blocks");
        if (selectors.isEmpty()) {
            return false;
        }
        String id = state.getBlock().builtInRegistryHolder().key().location().toString();
        for (String selector : selectors) {
            if (selector.equals(id)) {
                return true;
            }
            if (selector.startsWith("#")) {
                try {
                    TagKey<Block> tag = TagKey.create(Registries.BLOCK, ResourceLocation.parse(selector.substring(1)));
                    if (state.is(tag)) {
                        return true;
                    }
                } catch (RuntimeException exception) {
                    Ambush.LOGGER.warn("Invalid unlock block selector {}", selector);
                }
            }
        }
        return false;
    }

    /**
     * min_y and max_y are inclusive bounds. With y_level, below and above are strict, and any
     * other relation accepts y within y_tolerance, so level 11 with tolerance 2 accepts 9 through
     * 13.
     */
    private static boolean matchesMiningY(int y, JsonObject progress) {
        if (progress.has("min_y") && y < progress.get("min_y").getAsInt()) {
            return false;
        }
        if (progress.has("max_y") && y > progress.get("max_y").getAsInt()) {
            return false;
        }
        if (!progress.has("y_level")) {
            return true;
        }
        int level = progress.get("y_level").getAsInt();
        int tolerance = integer(progress, "y_tolerance", 0);
        return switch (string(progress, "y_relation", "at")) {
            case "below" -> y < level;
            case "above" -> y > level;
            default -> Math.abs(y - level) <= tolerance;
        };
    }

    /**
     * Action conditions are always checked. Structure checks run only when structures,
     * structure_group or use_structure_groups appears in a nested conditions object, or in
     * progress itself when that object is absent.
     */
    private static boolean contextMatches(ServerPlayer player, JsonObject progress) {
        if (!ActionConditions.matches(player, progress)) {
            return false;
        }
        JsonObject conditions = progress.has("conditions") && progress.get("conditions").isJsonObject()
                ? progress.getAsJsonObject("conditions")
                : progress;
        return !(conditions.has("structures") || conditions.has("structure_group")
                || conditions.has("use_structure_groups"))
                || StructureConditions.matches(player, progress);
    }

    /**
     * An absent key accepts any value and a non-array value rejects all; otherwise the value must
     * equal one element exactly.
     */
    private static boolean matchesList(JsonObject object, String key, String value) {
        if (!object.has(key)) {
            return true;
        }
        if (!object.get(key).isJsonArray()) {
            return false;
        }
        for (JsonElement element : object.getAsJsonArray(key)) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Combines the singular key with the plural array; a plural value that is not an array is
     * ignored.
     */
    private static List<String> selectors(JsonObject object, String singular, String plural) {
        List<String> selectors = new ArrayList<>();
        if (object.has(singular)) {
            selectors.add(object.get(singular).getAsString());
        }
        if (object.has(plural) && object.get(plural).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(plural)) {
                selectors.add(element.getAsString());
            }
        }
        return selectors;
    }

    /**
     * Lowercasing lets event, mode, direction and relation values match regardless of case.
     */
    private static String string(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString().toLowerCase(Locale.ROOT) : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    /**
     * Of these readers, only this one tolerates a null object.
     */
    private static double number(JsonObject object, String key, double fallback) {
        return object != null && object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    private static boolean booleanValue(JsonObject object, String key, boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }
}
