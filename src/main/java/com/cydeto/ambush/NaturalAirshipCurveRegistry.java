/*
 * Loads JSON curve documents from the datapack folder on each resource reload, checks each one,
 * and publishes the accepted set with the single curve flagged primary. apply builds the next
 * accepted and rejected maps locally, then clears and refills the shared concurrent maps and sets
 * the volatile primaryId only after the loop. A file that fails any check, or that is a second
 * primary, is recorded with its reason and logged, and loading goes on with the rest.
 * validateCurve is static, so it can check a curve object without a registry instance.
 */
package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Datapack curves for natural airships; at most one loaded curve may be marked primary. */
final class NaturalAirshipCurveRegistry extends SimpleJsonResourceReloadListener {
    static final String FOLDER = "ambush_natural_airship_curves";
    /**
     * Lenient parsing is handed to the superclass, which reads every JSON file under FOLDER into
     * the prepared map given to apply.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();

    /**
     * Accepted curves keyed by resource id; each value is a deep copy of the prepared root.
     */
    private final Map<ResourceLocation, JsonObject> curves = new ConcurrentHashMap<>();
    /**
     * Rejected curves keyed by id string, with the failure message as value.
     */
    private final Map<String, String> rejected = new ConcurrentHashMap<>();
    /**
     * Stays null when no accepted curve has primary=true.
     */
    private volatile ResourceLocation primaryId;

    NaturalAirshipCurveRegistry() {
        super(GSON, FOLDER);
    }

    /**
     * Runs once per reload with the parsed files; nothing shared changes until every entry has
     * been checked.
     */
    @Override protected void apply(Map<ResourceLocation, JsonElement> prepared,
                                   ResourceManager resourceManager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonObject> accepted = new LinkedHashMap<>();
        Map<String, String> rejectedNext = new LinkedHashMap<>();
        ResourceLocation primary = null;
        for (var entry : prepared.entrySet()) {
            ResourceLocation id = entry.getKey();
            try {
                if (!entry.getValue().isJsonObject()) throw new JsonParseException("curve root must be a JSON object");
                // The deep copy keeps the stored curve apart from the prepared map's objects.
                JsonObject root = entry.getValue().getAsJsonObject().deepCopy();
                validateCurve(id, root);
                boolean isPrimary = bool(root, "primary", false);
                if (isPrimary) {
                    // The first primary met in iteration order keeps the role; a later one is
                    // rejected outright, because the throw skips accepted.put. With curves a and b
                    // both primary=true, a becomes primary and b is listed in rejected.
                    if (primary != null) throw new JsonParseException("multiple primary natural-airship curves: "
                        + primary + " and " + id);
                    primary = id;
                }
                accepted.put(id, root);
            } catch (RuntimeException ex) {
                // Some exceptions carry no message, and ConcurrentHashMap cannot hold a null
                // value, so toString is used instead.
                String reason = ex.getMessage() == null ? ex.toString() : ex.getMessage();
                rejectedNext.put(id.toString(), reason);
                Ambush.LOGGER.error("Rejected natural-airship curve file=data/{}/{}/{}.json id={} reason={}", id.getNamespace(), FOLDER, id.getPath(), id, reason);
            }
        }
        // In this case primary() returns empty until a reload brings a primary curve.
        if (primary == null && !accepted.isEmpty()) {
            Ambush.LOGGER.error("Natural airship curves loaded but none is primary; normal natural airship spawning will remain disabled until one curve has primary=true");
        }
        // Clearing before refilling drops curves that were removed from the datapack since the
        // last reload.
        curves.clear(); curves.putAll(accepted);
        rejected.clear(); rejected.putAll(rejectedNext);
        primaryId = primary;
        Ambush.LOGGER.info("Loaded {} natural-airship curve(s), rejected {}, primary={}",
            curves.size(), rejected.size(), primaryId == null ? "none" : primaryId);
    }

    /**
     * The volatile field is read once, so the null check and the lookup use the same id.
     */
    Optional<CurveDocument> primary() {
        ResourceLocation id = primaryId;
        if (id == null) return Optional.empty();
        JsonObject root = curves.get(id);
        // Returns empty if the id has no entry in curves at the moment of the lookup.
        return root == null ? Optional.empty() : Optional.of(new CurveDocument(id, root));
    }

    Optional<JsonObject> get(ResourceLocation id) {
        return Optional.ofNullable(curves.get(id));
    }

    /**
     * Callers get an immutable snapshot, not a live view of the shared map.
     */
    Map<String, String> rejected() { return Map.copyOf(rejected); }

    /**
     * Checks run in order and stop at the first failure. Wrong JSON types make Gson's getAs calls
     * throw other runtime exceptions, and apply's RuntimeException catch turns those into
     * rejections too.
     */
    static void validateCurve(ResourceLocation id, JsonObject root) {
        if (root.has("follow_up")) AmbushDefinition.validateFollowUp(root.get("follow_up"), id + ".follow_up");
        if (!root.has("progression_kill_thresholds") || !root.get("progression_kill_thresholds").isJsonObject())
            throw new JsonParseException(id + ": progression_kill_thresholds must be an object");
        JsonObject thresholds = root.getAsJsonObject("progression_kill_thresholds");
        // Stage "0" must exist with a threshold of exactly 0; stages are not required to rise.
        if (!thresholds.has("0") || thresholds.get("0").getAsInt() != 0)
            throw new JsonParseException(id + ": progression stage zero must start at zero kills");
        for (var entry : thresholds.entrySet()) {
            // A key that is not an integer throws NumberFormatException. Stages must lie in 0..32
            // and thresholds must not be negative.
            int stage = Integer.parseInt(entry.getKey());
            if (stage < 0 || stage > 32 || entry.getValue().getAsInt() < 0)
                throw new JsonParseException(id + ": invalid progression threshold");
        }
        requireWindow(root, "normal_window"); requireWindow(root, "major_window");
        // Missing or under 20 ticks both fail, so retries are at least 20 ticks apart.
        if (!root.has("retry_interval_ticks") || root.get("retry_interval_ticks").getAsLong() < 20L)
            throw new JsonParseException(id + ": retry_interval_ticks must be >= 20");
        if (!root.has("nearby_player_share_radius") || root.get("nearby_player_share_radius").getAsDouble() < 0.0)
            throw new JsonParseException(id + ": nearby_player_share_radius must be >= 0");
        if (!root.has("pools") || !root.get("pools").isJsonObject() || root.getAsJsonObject("pools").size() == 0)
            throw new JsonParseException(id + ": pools must be a non-empty object");
        for (var entry : root.getAsJsonObject("pools").entrySet()) {
            if (!entry.getValue().isJsonObject()) throw new JsonParseException(id + ": pool " + entry.getKey() + " must be an object");
            JsonObject pool = entry.getValue().getAsJsonObject();
            // A missing weight defaults to 0.0 and so fails the check, like any non-positive
            // weight.
            if (number(pool, "weight", 0.0) <= 0.0) throw new JsonParseException(id + ": pool " + entry.getKey() + " weight must be > 0");
        }
        // For tier weights and reputation bands, only the JSON type is checked, plus non-emptiness
        // for the bands.
        if (!root.has("progression_tier_weights") || !root.get("progression_tier_weights").isJsonObject())
            throw new JsonParseException(id + ": progression_tier_weights must be an object");
        if (!root.has("reputation_bands") || !root.get("reputation_bands").isJsonArray())
            throw new JsonParseException(id + ": reputation_bands must be an array");
        JsonArray bands = root.getAsJsonArray("reputation_bands");
        if (bands.isEmpty())
            throw new JsonParseException(id + ": reputation_bands cannot be empty");
    }

    /**
     * Missing tick fields default to -1 and fail min > 0. For example, min 100, mode 200, max 150
     * fails because max < mode. The message leaves out the id, but apply logs the id next to it.
     */
    private static void requireWindow(JsonObject root, String key) {
        if (!root.has(key) || !root.get(key).isJsonObject())
            throw new JsonParseException(key + " must be an object");
        JsonObject window = root.getAsJsonObject(key);
        long min = longNumber(window, "min_ticks", -1L), mode = longNumber(window, "mode_ticks", -1L),
            max = longNumber(window, "max_ticks", -1L);
        if (min <= 0L || mode < min || max < mode)
            throw new JsonParseException(key + " must satisfy 0 < min_ticks <= mode_ticks <= max_ticks");
    }
    /**
     * Each helper returns the default only when the key is absent; a present value of the wrong
     * type throws.
     */
    private static boolean bool(JsonObject o, String k, boolean d) { return o.has(k) ? o.get(k).getAsBoolean() : d; }
    private static double number(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }
    private static long longNumber(JsonObject o, String k, long d) { return o.has(k) ? o.get(k).getAsLong() : d; }

    /**
     * data is the same JsonObject held in curves, so changing it changes the registry's stored
     * curve.
     */
    record CurveDocument(ResourceLocation id, JsonObject data) {}
}
