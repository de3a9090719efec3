/*
 * Validates invasion profile JSON and offers the typed readers that InvasionDirector also uses.
 * read deep-copies the input, rejects unknown keys in every section, and type- and range-checks
 * every known value, throwing JsonParseException on the first problem. Defaults are never written
 * into the stored JSON: read only checks values, and later readers pass the same defaults again
 * when a key is absent. section, type and waveInt read from the validated copy afterwards.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * raw is the validated copy; section returns its nested objects directly, so changing them changes
 * the profile.
 */
record InvasionProfile(JsonObject raw) {
    static InvasionProfile read(JsonObject input) {
        // The copy keeps later changes to the caller's JSON away from the stored profile.
        JsonObject root = input.deepCopy();
        keys(root, "name", "objective", "waves", "budget", "pool", "rewards", "quality_scaling");
        // The value is discarded; the call only enforces that a present name is a string.
        text(root, "name", "Invasion");
        JsonObject objective = object(root, "objective");
        keys(objective, "type", "ambush", "faction", "fail_at_damage_percent", "lives_per_player",
                "lives_are_fatal", "count_non_combat_deaths", "count_deaths_outside_radius",
                "respawn_grace_ticks", "duration_ticks", "quota_per_wave");
        // type defaults to defend_structure and must be one of the four objective kinds.
        if (!Set.of("defend_structure", "lives", "survive_time", "quota").contains(
                text(objective, "type", "defend_structure")))
            bad("objective.type");
        // Only defend_structure needs a non-blank ambush; the other types accept its absence.
        if (text(objective, "type", "defend_structure").equals("defend_structure") && text(objective, "ambush", "").isBlank())
            bad("objective.ambush is required");
        number(objective, "fail_at_damage_percent", 80, 1, 100);
        integer(objective, "lives_per_player", 3, 1, 100);
        integer(objective, "respawn_grace_ticks", 200, 0, 1200);
        integer(objective, "duration_ticks", 24000, 200, 1728000);
        integer(objective, "quota_per_wave", 20, 1, 4096);
        bool(objective, "lives_are_fatal", false);
        bool(objective, "count_non_combat_deaths", false);
        bool(objective, "count_deaths_outside_radius", false);
        JsonObject waves = object(root, "waves");
        keys(waves, "count", "radius", "telegraph_ticks", "intermission_ticks", "wave_timeout_ticks",
                "spawn_distance", "spawn_offset_y", "empty_wave_retries", "retry_ticks", "ready_check",
                "boss_every");
        // count 0 is allowed, and the status command shows it as an endless invasion.
        integer(waves, "count", 15, 0, 10_000);
        integer(waves, "radius", 192, 32, 512);
        integer(waves, "telegraph_ticks", 100, 20, 12_000);
        integer(waves, "intermission_ticks", 600, 20, 12_000);
        integer(waves, "wave_timeout_ticks", 12_000, 1_200, 72_000);
        integer(waves, "retry_ticks", 100, 20, 1_200);
        integer(waves, "empty_wave_retries", 6, 1, 30);
        // 0 turns off boss waves in InvasionDirector.choose.
        integer(waves, "boss_every", 5, 0, 100);
        number(waves, "spawn_distance", 100, 24, 384);
        number(waves, "spawn_offset_y", 24, 0, 96);
        bool(waves, "ready_check", false);
        JsonObject budget = object(root, "budget");
        keys(budget, "base", "scaling", "per_participant", "carry_fraction", "cost_bias_exponent");
        number(budget, "base", 40, 1, 4000);
        number(budget, "per_participant", 0.6, 0, 4);
        number(budget, "carry_fraction", 0.5, 0, 1);
        number(budget, "cost_bias_exponent", 1.5, 0, 4);
        JsonObject scaling = object(budget, "scaling");
        keys(scaling, "mode", "per_unit", "start_at", "minimum", "maximum");
        if (!Set.of("linear", "multiplier").contains(text(scaling, "mode", "linear"))) bad("budget.scaling.mode");
        number(scaling, "per_unit", 10, 0, 4000);
        number(scaling, "start_at", 1, 0, 10_000);
        // The checked minimum becomes the lower bound for maximum, so minimum 100 with maximum 50
        // is rejected.
        double min = number(scaling, "minimum", 0, 0, 4000);
        number(scaling, "maximum", 4000, min, 4000);
        JsonObject quality = object(root, "quality_scaling");
        keys(quality, "starts_at_wave", "extra_health_per_wave", "extra_damage_per_wave",
                "maximum_extra_health", "maximum_extra_damage");
        integer(quality, "starts_at_wave", 10, 1, 10_000);
        number(quality, "extra_health_per_wave", 4, 0, 2048);
        number(quality, "extra_damage_per_wave", 0.5, 0, 1024);
        number(quality, "maximum_extra_health", 400, 0, 2048);
        number(quality, "maximum_extra_damage", 30, 0, 1024);
        // The pool must be a non-empty array of at most 256 entries.
        if (!root.has("pool") || !root.get("pool").isJsonArray() || root.getAsJsonArray("pool").isEmpty()
                || root.getAsJsonArray("pool").size() > 256) bad("pool must have 1..256 entries");
        Set<String> ids = new HashSet<>();
        for (JsonElement element : root.getAsJsonArray("pool")) {
            // A non-object element makes Gson throw IllegalStateException, which is also a
            // RuntimeException.
            JsonObject entry = element.getAsJsonObject();
            keys(entry, "ambush", "cost", "weight", "role", "min_wave", "max_per_wave");
            String id = text(entry, "ambush", "");
            // ids.add returns false on a repeated id, so the same ambush cannot appear twice in
            // one pool.
            if (id.isBlank() || !ids.add(id)) bad("pool has blank or duplicate ambush");
            number(entry, "cost", 40, 1, 4000);
            number(entry, "weight", 1, 0.001, 10_000);
            integer(entry, "min_wave", 1, 1, 10_000);
            integer(entry, "max_per_wave", 2, 1, 64);
            // role must be line, harasser, siege or boss; choose treats boss specially.
            if (!Set.of("line", "harasser", "siege", "boss").contains(text(entry, "role", "line")))
                bad("pool.role");
        }
        JsonObject rewards = object(root, "rewards");
        keys(rewards, "per_wave", "victory");
        // Both reward lists are optional; a present one must be an array of at most 16 objects,
        // each with a non-blank item and a count of 1..64.
        for (String name : List.of("per_wave", "victory")) {
            if (!rewards.has(name)) continue;
            if (!rewards.get(name).isJsonArray() || rewards.getAsJsonArray(name).size() > 16) bad("rewards." + name);
            for (JsonElement element : rewards.getAsJsonArray(name)) {
                JsonObject reward = element.getAsJsonObject();
                keys(reward, "item", "count");
                if (text(reward, "item", "").isBlank()) bad("reward.item");
                integer(reward, "count", 1, 1, 64);
            }
        }
        return new InvasionProfile(root);
    }

    JsonObject section(String name) {
        return object(raw, name);
    }

    String type() {
        return text(section("objective"), "type", "defend_structure");
    }

    /**
     * Re-reads a waves value that read has already checked. The wide bounds here only guard the
     * int cast, which truncates any fraction.
     */
    int waveInt(String key, int fallback) {
        return (int) number(section("waves"), key, fallback, 0, Integer.MAX_VALUE);
    }

    /**
     * An absent section yields a fresh empty object not attached to the parent, so every lookup in
     * it falls back to its default. A present non-object throws.
     */
    static JsonObject object(JsonObject parent, String name) {
        if (!parent.has(name)) return new JsonObject();
        if (!parent.get(name).isJsonObject()) throw new JsonParseException(name + " must be an object");
        return parent.getAsJsonObject(name);
    }

    /**
     * Absent keys give the fallback; numbers, booleans, arrays or null in place of a string throw.
     */
    static String text(JsonObject object, String key, String fallback) {
        if (!object.has(key)) return fallback;
        if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isString())
            throw new JsonParseException(key + " must be a string");
        return object.get(key).getAsString();
    }

    static boolean bool(JsonObject object, String key, boolean fallback) {
        if (!object.has(key)) return fallback;
        if (!object.get(key).isJsonPrimitive() || !object.getAsJsonPrimitive(key).isBoolean())
            throw new JsonParseException(key + " must be boolean");
        return object.get(key).getAsBoolean();
    }

    /**
     * An absent key returns the fallback unchecked. A present value must be a JSON number, finite
     * and within [min, max], so the string "5" or 5000 against a 4000 limit both throw.
     */
    static double number(JsonObject object, String key, double fallback, double min, double max) {
        if (!object.has(key)) return fallback;
        JsonElement value = object.get(key);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber())
            throw new JsonParseException(key + " must be numeric");
        double result = value.getAsDouble();
        if (!Double.isFinite(result) || result < min || result > max)
            throw new JsonParseException(key + " must be " + min + ".." + max);
        return result;
    }

    /**
     * Rejects fractions after the range check: 3.0 passes as 3 and 2.5 fails.
     */
    static int integer(JsonObject object, String key, int fallback, int min, int max) {
        double value = number(object, key, fallback, min, max);
        if (value != Math.rint(value)) bad(key + " must be an integer");
        return (int) value;
    }

    /**
     * Any key outside the allowed list fails, so a misspelt option is rejected instead of falling
     * back to its default.
     */
    private static void keys(JsonObject object, String... allowed) {
        Set<String> legal = Set.of(allowed);
        for (String key : object.keySet()) if (!legal.contains(key)) bad("unknown invasion key: " + key);
    }

    private static void bad(String message) {
        throw new JsonParseException(message);
    }
}
