/*
 * Estimates the worst-case size of an ambush definition given as JSON, without spawning anything.
 * inspect walks the top-level spawns, the wave groups and the actions tree, going down into
 * formations, ship events and inline definitions. Every helper adds into one shared Mutable
 * accumulator: counts of ships, entities, projectiles and scheduled actions, the farthest
 * horizontal ship distance, the deepest nesting, and readable lines about structures, positions
 * and ship hardware. After the walk, each source_structure reference is checked against the
 * structure keys collected, and the result is frozen into an Estimate that limitFailures compares
 * against AmbushSafetyConfig limits.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static methods and nested types; the private constructor keeps it from being
 * instantiated.
 */
final class AmbushPlan {
    private AmbushPlan() {}

    // Structured size data: numeric local-to-world positions, runtime-selected relative
    // spawns, sequence depth, and eventual entity/projectile counts.
    static Estimate inspect(JsonObject root, ServerPlayer player) {
        // One accumulator is shared by every helper below, so counts from spawns, waves and nested
        // actions all add into the same totals.
        Mutable out = new Mutable();
        if (root.has("spawns") && root.get("spawns").isJsonArray()) {
            // A null player gives a null position, and the position text then reads <requires
            // player> instead of coordinates.
            countSpawns(root.getAsJsonArray("spawns"), "spawns", out, player == null ? null : player.position());
        }
        if (root.has("wave") && root.get("wave").isJsonObject() && root.getAsJsonObject("wave").has("groups")) {
            countSpawns(root.getAsJsonObject("wave").getAsJsonArray("groups"), "wave.groups", out, player == null ? null : player.position());
        }
        // A missing actions key becomes JsonNull, which walkActions treats as nothing to walk.
        walkActions(root.has("actions") ? root.get("actions") : JsonNull.INSTANCE, "actions", 0, out, player);
        // Runs only after the full walk, because a reference may name a ship declared later in the
        // tree or inside a nested definition; a key that matches no ship's structure_key (or its
        // path fallback) becomes an error, which makes the Estimate invalid.
        for (var source : out.sources.entrySet()) {
            if (!out.members.contains(source.getValue())) {
                out.errors.add(source.getKey() + " Missing source_structure: " + source.getValue() + ".");
            }
        }
        // The lists are copied, so the returned record holds unmodifiable lists that do not share
        // the accumulator's own lists.
        return new Estimate(
                out.ships, out.entities, out.projectiles, out.actions,
                out.chunks, out.maxChunkDistance, out.maxDepth,
                List.copyOf(out.structures), List.copyOf(out.positions),
                List.copyOf(out.hardware), List.copyOf(out.errors)
        );
    }

    /**
     * Returns one message per exceeded limit, and an empty list when the estimate fits all of
     * them; each check is strictly greater-than, so a value equal to its limit passes. Ship count
     * and chunk distance are compared with constants, the rest with configured values read through
     * get().
     */
    static List<String> limitFailures(Estimate e) {
        List<String> failures = new ArrayList<>();
        if (e.ships() > AmbushSafetyConfig.MAX_SIMULTANEOUS_SHIPS) {
            failures.add("ships=" + e.ships() + " exceeds shared ship limit=96");
        }
        if (e.entities() > AmbushSafetyConfig.MAX_ENTITIES.get()) {
            failures.add("entities=" + e.entities() + " exceeds maxEntitiesPerEncounter=" + AmbushSafetyConfig.MAX_ENTITIES.get());
        }
        if (e.projectiles() > AmbushSafetyConfig.MAX_PROJECTILES.get()) {
            failures.add("projectiles=" + e.projectiles() + " exceeds maxProjectilesPerEncounter=" + AmbushSafetyConfig.MAX_PROJECTILES.get());
        }
        if (e.scheduledActions() > AmbushSafetyConfig.MAX_SCHEDULED_ACTIONS_PER_ENCOUNTER.get()) {
            failures.add("scheduledActions=" + e.scheduledActions() + " exceeds maxScheduledActionsPerEncounter=" + AmbushSafetyConfig.MAX_SCHEDULED_ACTIONS_PER_ENCOUNTER.get());
        }
        if (e.maxChunkDistance() > AmbushSafetyConfig.MAX_CHUNK_DISTANCE) {
            failures.add("chunkLoadingDistance=" + e.maxChunkDistance() + " exceeds shared chunk-loading distance=512");
        }
        if (e.nestedFleetDepth() > AmbushSafetyConfig.MAX_NESTED_FLEET_DEPTH.get()) {
            failures.add("nestedFleetDepth=" + e.nestedFleetDepth() + " exceeds maxNestedFleetDepth=" + AmbushSafetyConfig.MAX_NESTED_FLEET_DEPTH.get());
        }
        return failures;
    }

    // Walks an action array; formation members, sable events and inline definitions go one level deeper.
    private static void walkActions(JsonElement value, String path, int depth, Mutable out, ServerPlayer player) {
        if (value == null || !value.isJsonArray()) return;
        // The index advances for every element, including the non-objects skipped below, so each
        // path names the element's real position in the array.
        int i = 0;
        for (JsonElement raw : value.getAsJsonArray()) {
            String here = path + "[" + i + "]";
            i++;
            if (!raw.isJsonObject()) continue;
            JsonObject a = raw.getAsJsonObject();
            String type = text(a, "type", "");
            // Every object action counts as one scheduled action, whatever its type, before any
            // type-specific counting.
            out.actions++;
            if (type.equals("sable_structure") || type.equals("sable_boat") || type.equals("sable_car")) {
                inspectShip(a, here, depth, out, player);
            } else if (type.equals("sable_formation")) {
                int member = 0;
                if (a.has("members") && a.get("members").isJsonArray()) {
                    for (JsonElement m : a.getAsJsonArray("members")) {
                        if (m.isJsonObject()) {
                            // Member fields override the formation's fields, so a member inherits
                            // shared settings such as template or distance unless it sets them
                            // itself; merge works on copies, so removing members from the merged
                            // object leaves the source JSON untouched.
                            JsonObject merged = merge(a, m.getAsJsonObject());
                            merged.remove("members");
                            inspectShip(merged, here + ".members[" + member + "]", depth + 1, out, player);
                        }
                        member++;
                    }
                }
                // Set even when the formation has no members, so an empty formation still counts
                // as one level of nesting.
                out.maxDepth = Math.max(out.maxDepth, depth + 1);
            } else if (type.equals("raid")) {
                inspectRaid(a, here, out, player);
            } else if (type.equals("micro_structure") && a.has("entities") && a.get("entities").isJsonArray()) {
                countSpawns(a.getAsJsonArray("entities"), here + ".entities", out, player == null ? null : player.position());
            }
            // Projectile actions add their count or burst total on top of the one scheduled action
            // already counted for them.
            if (isProjectile(type)) out.projectiles += projectileCount(a);
            if ((type.equals("directional_entity_wave") || type.equals("entity_wave")) && a.has("waves") && a.get("waves").isJsonArray()) {
                for (JsonElement w : a.getAsJsonArray("waves")) {
                    if (w.isJsonObject()) {
                        JsonObject wave = w.getAsJsonObject();
                        // Each wave object is one more scheduled action, and each object entry
                        // inside it adds another.
                        out.actions++;
                        if (wave.has("entries")) {
                            for (JsonElement e : wave.getAsJsonArray("entries")) {
                                if (e.isJsonObject()) {
                                    JsonObject entry = e.getAsJsonObject();
                                    // Without an explicit kind, an entry holding a potion key
                                    // counts as potion, one holding arrow as arrow, and any other
                                    // as entity; every kind except entity adds to projectiles, so
                                    // {potion:..., count:4} adds 4 projectiles.
                                    String kind = text(entry, "kind", entry.has("potion") ? "potion" : entry.has("arrow") ? "arrow" : "entity");
                                    int count = count(entry);
                                    if (kind.equals("entity")) out.entities += count;
                                    else out.projectiles += count;
                                    out.actions++;
                                } else {
                                    // Each non-object entry adds the wave's own count to entities,
                                    // once per such entry.
                                    out.entities += count(wave);
                                }
                            }
                        }
                    }
                }
            }
            if (type.equals("inline_ambush")) {
                // Uses the definition object when present, and otherwise looks for actions on the
                // action itself; the path suffix reads .definition.actions in both cases.
                JsonObject nested = a.has("definition") && a.get("definition").isJsonObject() ? a.getAsJsonObject("definition") : a;
                walkActions(nested.get("actions"), here + ".definition.actions", depth + 1, out, player);
            }
            // Every object action is scanned for source references, including the ship and
            // formation types handled above.
            collectSource(a, here, out);
        }
    }

    private static void inspectShip(JsonObject a, String path, int depth, Mutable out, ServerPlayer player) {
        out.ships++;
        out.maxDepth = Math.max(out.maxDepth, depth);
        // A ship without structure_key is keyed by its path, so a source reference can match it
        // only by that path string.
        String key = text(a, "structure_key", path);
        out.members.add(key);
        String template = text(a, "template", "<missing>");
        // Kept as raw JSON text, so any shape of origin value is shown as written.
        String assembly = a.has("assembly_origin") ? a.get("assembly_origin").toString() : "<missing>";
        Vec3 pos = nominalPosition(a, player);
        out.structures.add(path + " key=" + key + " template=" + template + " assembly_origin=" + assembly + " position=" + format(pos));
        // Each ship gets a block ray test from the player's eyes, run on the server level at
        // inspection time.
        out.positions.add(path + " structure=" + format(pos) + " line_of_sight_candidate=" + lineOfSight(player, pos));
        int crew = 0;
        int seated = 0;
        if (a.has("entities") && a.get("entities").isJsonArray()) {
            for (JsonElement raw : a.getAsJsonArray("entities")) {
                if (raw.isJsonObject()) {
                    JsonObject e = raw.getAsJsonObject();
                    int n = count(e);
                    crew += n;
                    out.entities += n;
                    // Seated crew adds the full count of each seat entry, so an entry with count 3
                    // and seat true needs 3 seats.
                    if (bool(e, "seat", false)) seated += n;
                    out.positions.add(path + " crew " + text(e, "entity", "<nbt>") + " x" + n + " at ship-local/runtime-selected positions");
                }
            }
        }
        out.hardware.add(path + " expectedCrew=" + crew + ", requiredSeats=" + seated
                + ", seatPredicates=" + arrayEntries(a, "seat_predicates")
                + ", spawnOnBlocks/carpets=" + entitySelectorCount(a)
                + ", redstone/analog=" + arrayEntries(a, "redstone_activations")
                + ", steering=" + arrayEntries(a, "steering_controls")
                + ", engines=" + ((a.has("engine_burn_ticks") || a.has("engine_direction") || a.has("propeller_direction")) ? "required" : "not requested")
                + ", fill=" + text(a, "envelope_fill", "not requested"));

        // Horizontal Chebyshev distance in whole blocks, rounded up and ignoring y, measured from
        // the player or from the origin when there is none. A player at x=0,z=0 and a ship at
        // x=-100.2,z=40 give ceil(max(100.2, 40)) = 101. The stored value is in blocks, not
        // chunks.
        int blockDistance = (int) Math.ceil(Math.max(Math.abs(pos.x - (player == null ? 0 : player.getX())), Math.abs(pos.z - (player == null ? 0 : player.getZ()))));
        out.maxChunkDistance = Math.max(out.maxChunkDistance, blockDistance);
        // One chunk-loading site is counted per ship, whatever its distance.
        out.chunks++;
        if (a.has("sable_events") && a.get("sable_events").isJsonArray()) {
            for (JsonElement event : a.getAsJsonArray("sable_events")) {
                if (event.isJsonObject() && event.getAsJsonObject().has("actions")) {
                    // Event actions sit one level below the ship; their paths carry no event
                    // index, so actions from different events share the same path prefix.
                    walkActions(event.getAsJsonObject().get("actions"), path + ".sable_events.actions", depth + 1, out, player);
                }
            }
        }
    }

    /**
     * Raids add entities and follow-up projectiles but neither raise maxDepth nor recurse into
     * walkActions.
     */
    private static void inspectRaid(JsonObject action, String path, Mutable out, ServerPlayer player) {
        if (!action.has("waves") || !action.get("waves").isJsonArray()) return;
        int waveIndex = 0;
        for (JsonElement rawWave : action.getAsJsonArray("waves")) {
            if (!rawWave.isJsonObject()) continue;
            JsonObject wave = rawWave.getAsJsonObject();
            if (!wave.has("groups") || !wave.get("groups").isJsonArray()) continue;
            int groupIndex = 0;
            for (JsonElement rawGroup : wave.getAsJsonArray("groups")) {
                if (!rawGroup.isJsonObject()) continue;
                JsonObject group = rawGroup.getAsJsonObject();
                int groupEntities = 0;
                if (group.has("spawns") && group.get("spawns").isJsonArray()) {
                    for (JsonElement rawSpawn : group.getAsJsonArray("spawns")) {
                        if (rawSpawn.isJsonObject()) {
                            // Entities take the spawn with all its passengers, while groupEntities
                            // takes only the top-level count, which later sets how many origins
                            // follow-up projectiles fire from.
                            int amount = raidCount(rawSpawn.getAsJsonObject());
                            out.entities += amount;
                            groupEntities += count(rawSpawn.getAsJsonObject());
                            out.positions.add(path + ".waves[" + waveIndex + "].groups[" + groupIndex + "] raid spawn x" + amount
                                    + " around " + format(player == null ? null : player.position()));
                        }
                    }
                }
                if (group.has("on_spawn_actions") && group.get("on_spawn_actions").isJsonArray()) {
                    for (JsonElement rawFollowup : group.getAsJsonArray("on_spawn_actions")) {
                        if (!rawFollowup.isJsonObject()) continue;
                        JsonObject followup = rawFollowup.getAsJsonObject();
                        out.actions++;
                        String type = text(followup, "type", "");
                        if (isProjectile(type)) {
                            // When per_spawn_origin is true or absent, projectiles are multiplied
                            // by the group's top-level spawn count, at least 1. A spawn of count 3
                            // with one passenger of count 2 adds 9 entities and sets groupEntities
                            // to 3, so a follow-up rain of count 5 adds 15 projectiles.
                            int multiplier = bool(followup, "per_spawn_origin", true) ? Math.max(1, groupEntities) : 1;
                            out.projectiles += projectileCount(followup) * multiplier;
                        }
                    }
                }
                groupIndex++;
            }
            waveIndex++;
        }
    }

    /**
     * Counts a spawn plus its passengers, multiplying each passenger's own total by the parent
     * count because every parent carries a full set. Count 2 with a passenger of count 3 gives 2 +
     * 2*3 = 8, and deeper passengers multiply again at each level.
     */
    private static int raidCount(JsonObject spawn) {
        int base = count(spawn);
        int total = base;
        if (spawn.has("passengers") && spawn.get("passengers").isJsonArray()) {
            for (JsonElement passenger : spawn.getAsJsonArray("passengers")) {
                if (passenger.isJsonObject()) total += base * raidCount(passenger.getAsJsonObject());
            }
        }
        return total;
    }

    /**
     * Places the structure distance blocks along the player's yaw plus spawn_bearing_degrees, then
     * adds the flat offsets; a null player means the origin and yaw 0. Minecraft's facing vector
     * is (-sin yaw, cos yaw), so bearing 0 is straight ahead. A player at 10,70,20 with yaw 90,
     * distance 50 and no offsets gives -40,70,20.
     */
    private static Vec3 nominalPosition(JsonObject a, ServerPlayer p) {
        double x = p == null ? 0D : p.getX();
        double y = p == null ? 0D : p.getY();
        double z = p == null ? 0D : p.getZ();
        double distance = number(a, "spawn_distance", number(a, "distance", 0D));
        double bearing = Math.toRadians(number(a, "spawn_bearing_degrees", 0D) + (p == null ? 0F : p.getYRot()));
        double px = x + number(a, "offset_x", 0D) - Math.sin(bearing) * distance;
        double pz = z + number(a, "offset_z", 0D) + Math.cos(bearing) * distance;
        // absolute_y sets the height outright and offset_y is then ignored; otherwise the height
        // is the player's y plus offset_y.
        double py = a.has("absolute_y") ? number(a, "absolute_y", y) : y + number(a, "offset_y", 0D);
        return new Vec3(px, py, pz);
    }

    /**
     * Adds each object's count to entities; the index also advances on skipped non-objects,
     * keeping paths aligned with the array.
     */
    private static void countSpawns(JsonArray values, String path, Mutable out, Vec3 position) {
        int i = 0;
        for (JsonElement raw : values) {
            if (raw.isJsonObject()) {
                int n = count(raw.getAsJsonObject());
                out.entities += n;
                out.positions.add(path + "[" + i + "] x" + n + " placement candidates around " + format(position));
            }
            i++;
        }
    }

    /**
     * Maps each reference's path to the key it names, for inspect to check against ship keys after
     * the walk; a source_structures value that is not an array is ignored.
     */
    private static void collectSource(JsonObject a, String path, Mutable out) {
        if (a.has("source_structure")) out.sources.put(path + ".source_structure", a.get("source_structure").getAsString());
        if (a.has("source_structures") && a.get("source_structures").isJsonArray()) {
            int i = 0;
            for (JsonElement e : a.getAsJsonArray("source_structures")) out.sources.put(path + ".source_structures[" + (i++) + "]", e.getAsString());
        }
    }

    /**
     * A substring match, so a type with rain anywhere in its name counts, not only one ending in
     * it.
     */
    private static boolean isProjectile(String type) {
        // Entity rain spawns entities, not projectiles, even though its type ends in `_rain`.
        return type.contains("rain")
                && !type.equals("directional_entity_rain")
                && !type.equals("entity_rain");
    }

    /**
     * With a bursts array the total is the sum of each burst's count and the action's own count is
     * ignored; an empty bursts array gives 0.
     */
    private static int projectileCount(JsonObject a) {
        if (a.has("bursts") && a.get("bursts").isJsonArray()) {
            int n = 0;
            for (JsonElement b : a.getAsJsonArray("bursts")) if (b.isJsonObject()) n += count(b.getAsJsonObject());
            return n;
        }
        return count(a);
    }

    /**
     * Returns 1 when count is absent; a range object takes max, else min, else 1, so estimates use
     * the upper bound, and negatives clamp to 0. {min:2,max:5} gives 5.
     */
    private static int count(JsonObject o) {
        if (!o.has("count")) return 1;
        JsonElement c = o.get("count");
        if (c.isJsonPrimitive()) return Math.max(0, c.getAsInt());
        JsonObject r = c.getAsJsonObject();
        return Math.max(0, r.has("max") ? r.get("max").getAsInt() : r.has("min") ? r.get("min").getAsInt() : 1);
    }

    /**
     * Copies the parent first, then each child key replaces the parent's, so child values win on
     * conflict and neither input is changed.
     */
    private static JsonObject merge(JsonObject p, JsonObject c) {
        JsonObject out = p.deepCopy();
        for (var e : c.entrySet()) out.add(e.getKey(), e.getValue().deepCopy());
        return out;
    }

    private static int arrayEntries(JsonObject o, String k) {
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k).size() : 0;
    }

    /**
     * Counts entity entries that carry spawn_on_blocks or seat_predicates; an entry with both
     * counts once.
     */
    private static int entitySelectorCount(JsonObject a) {
        int n = 0;
        if (a.has("entities") && a.get("entities").isJsonArray()) {
            for (JsonElement e : a.getAsJsonArray("entities")) {
                if (e.isJsonObject() && (e.getAsJsonObject().has("spawn_on_blocks") || e.getAsJsonObject().has("seat_predicates"))) n++;
            }
        }
        return n;
    }

    /**
     * Returns the element's string value, so a JSON string comes back without quotes.
     */
    private static String text(JsonObject o, String k, String d) { return o.has(k) ? o.get(k).getAsString() : d; }
    /**
     * Unlike the String overload, returns the element's JSON text, so strings keep their quotes;
     * Java picks the String overload whenever the default is a String.
     */
    private static String text(JsonObject o, String k, Object d) { return o.has(k) ? o.get(k).toString() : String.valueOf(d); }
    private static double number(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }
    private static boolean bool(JsonObject o, String k, boolean d) { return o.has(k) ? o.get(k).getAsBoolean() : d; }
    /**
     * Locale.ROOT keeps a dot as the decimal separator on any server locale, with one decimal
     * place per axis.
     */
    private static String format(Vec3 p) { return p == null ? "<requires player>" : String.format(Locale.ROOT, "%.1f,%.1f,%.1f", p.x, p.y, p.z); }

    /**
     * Casts a ray from the player's eyes to the target against block collision shapes, ignoring
     * fluids; MISS means no block lies in between, and otherwise the first hit point is reported.
     */
    private static String lineOfSight(ServerPlayer player, Vec3 target) {
        if (player == null) return "requires player";
        BlockHitResult hit = player.serverLevel().clip(new ClipContext(player.getEyePosition(), target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return hit.getType() == HitResult.Type.MISS ? "clear" : "blocked_at=" + format(hit.getLocation());
    }

    /**
     * Frozen result of inspect, where scheduledActions is the action counter and nestedFleetDepth
     * the deepest nesting level reached.
     */
    record Estimate(int ships, int entities, int projectiles, int scheduledActions, int chunks, int maxChunkDistance, int nestedFleetDepth,
                    List<String> structures, List<String> spawnPositions, List<String> hardware, List<String> errors) {
        /**
         * Validity depends only on unmatched source references; limit checks are separate, in
         * limitFailures.
         */
        boolean valid() { return errors.isEmpty(); }
    }

    /**
     * A new one is made for each inspect call, so totals never carry over between calls.
     */
    private static final class Mutable {
        int ships, entities, projectiles, actions, chunks, maxChunkDistance, maxDepth;
        /**
         * Structure keys of every ship seen; as a set, a duplicate key is stored once for source
         * matching.
         */
        final Set<String> members = new LinkedHashSet<>();
        /**
         * Maps reference path to referenced key, kept in insertion order so errors come out in
         * walk order.
         */
        final Map<String, String> sources = new LinkedHashMap<>();
        final List<String> structures = new ArrayList<>(), positions = new ArrayList<>(), hardware = new ArrayList<>(), errors = new ArrayList<>();
    }
}
