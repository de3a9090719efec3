/*
 * Picks the entity type id for a spawn spec, either from a fixed "entity" or from weighted
 * "entity_choices", and checks that spec's shape when data loads. select drops choices whose
 * required mods or entity are unavailable, according to predicates the caller passes in. It then
 * hands the remaining weights and the caller's roll to WeightedSelection.chooseIndex. validate
 * requires exactly one of the two forms, 1..32 choices with bounded weights and a positive total,
 * a fallback entity, and well-formed mod ids. requiredMods is shared by validate's checks and by
 * select's mod filtering.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

final class EntityTypeSelection {
    /**
     * The random roll comes in as unitRoll, so the same roll and predicates always pick the same
     * entity. When there is no entity_choices array, the result is the "entity" field, or
     * minecraft:pillager if that field is absent or spec is null.
     */
    static String select(JsonObject spec, double unitRoll, Predicate<String> modLoaded,
            Predicate<String> entityAvailable) {
        if (spec == null || !spec.has("entity_choices") || !spec.get("entity_choices").isJsonArray()) {
            return text(spec, "entity", "minecraft:pillager");
        }
        List<String> entities = new ArrayList<>();
        List<Double> weights = new ArrayList<>();
        for (JsonElement raw : spec.getAsJsonArray("entity_choices")) {
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject choice = raw.getAsJsonObject();
            String entity = text(choice, "entity", "");
            // Filtered choices are never added, so entities and weights stay index-aligned. For
            // example, choices A(3) whose mod is missing, B(1) and C(2) give values [1, 2], and
            // index 0 or 1 maps back to B or C.
            if (entity.isBlank() || !requirementsMet(choice, modLoaded) || !entityAvailable.test(entity)) {
                continue;
            }
            entities.add(entity);
            weights.add(number(choice, "weight", 1.0));
        }
        double[] values = new double[weights.size()];
        for (int index = 0; index < weights.size(); index++) {
            values[index] = weights.get(index);
        }
        int selected = WeightedSelection.chooseIndex(values, unitRoll);
        // A negative index from chooseIndex means no choice was picked. The spec's fallback_entity
        // is used then, or minecraft:pillager if none is authored.
        return selected >= 0 ? entities.get(selected) : text(spec, "fallback_entity", "minecraft:pillager");
    }
    static void validate(JsonObject spec, String path) {
        boolean direct = spec.has("entity");
        boolean weighted = spec.has("entity_choices");
        // Having both fields is rejected, and so is having neither.
        if (direct == weighted) {
            throw new JsonParseException(path + " requires exactly one of entity or entity_choices");
        }
        if (direct) {
            validateEntityId(spec.get("entity"), path + ".entity");
            // fallback_entity is used only after weighted selection, so it is refused next to a
            // direct entity.
            if (spec.has("fallback_entity")) {
                throw new JsonParseException(path + ".fallback_entity is only valid with entity_choices");
            }
            return;
        }
        if (!spec.get("entity_choices").isJsonArray() || spec.getAsJsonArray("entity_choices").isEmpty()
                || spec.getAsJsonArray("entity_choices").size() > 32) {
            throw new JsonParseException(path + ".entity_choices must contain 1..32 entries");
        }
        if (!spec.has("fallback_entity")) {
            throw new JsonParseException(path + ".entity_choices requires fallback_entity");
        }
        validateEntityId(spec.get("fallback_entity"), path + ".fallback_entity");
        double total = 0.0;
        int index = 0;
        for (JsonElement raw : spec.getAsJsonArray("entity_choices")) {
            // The post-increment numbers paths from zero, giving "...entity_choices[0]" for the
            // first entry.
            String choicePath = path + ".entity_choices[" + index++ + "]";
            if (!raw.isJsonObject()) {
                throw new JsonParseException(choicePath + " must be an object");
            }
            JsonObject choice = raw.getAsJsonObject();
            // Keys starting with "_" are tolerated next to the three supported fields.
            rejectUnknown(choice, Set.of("entity", "required_mods", "weight"), choicePath);
            validateEntityId(choice.get("entity"), choicePath + ".entity");
            double weight = number(choice, "weight", 1.0);
            // NaN and infinite weights are rejected. A single zero weight is allowed, but the
            // check after the loop needs a positive sum: weights 0 and 0 fail, while 0 and 5 pass.
            if (!Double.isFinite(weight) || weight < 0 || weight > 1_000_000) {
                throw new JsonParseException(choicePath + ".weight must be 0..1000000");
            }
            total += weight;
            if (choice.has("required_mods")) {
                validateRequiredMods(choice.get("required_mods"), choicePath + ".required_mods");
            }
        }
        if (total <= 0) {
            throw new JsonParseException(path + ".entity_choices must have positive total weight");
        }
    }

    /**
     * Non-string primitives are turned into text and must still match the pattern. The pattern
     * requires a lowercase letter first, then up to 63 more characters from lowercase letters,
     * digits, "_" and "-", for 64 at most. seen.add returns false on a repeat, which rejects
     * duplicates.
     */
    static void validateRequiredMods(JsonElement raw, String path) {
        if (raw == null || !raw.isJsonArray() || raw.getAsJsonArray().isEmpty()
                || raw.getAsJsonArray().size() > 32) {
            throw new JsonParseException(path + " must contain 1..32 mod ids");
        }
        Set<String> seen = new HashSet<>();
        for (JsonElement value : raw.getAsJsonArray()) {
            if (!value.isJsonPrimitive()) {
                throw new JsonParseException(path + " entries must be strings");
            }
            String mod = value.getAsString();
            if (!mod.matches("[a-z][a-z0-9_-]{0,63}") || !seen.add(mod)) {
                throw new JsonParseException(path + " contains invalid or duplicate mod id " + mod);
            }
        }
    }

    /**
     * A lenient reader used at selection time. A missing or non-array field yields an empty list,
     * non-primitive entries are skipped, and the returned list cannot be modified.
     */
    static List<String> requiredMods(JsonObject object) {
        if (object == null || !object.has("required_mods") || !object.get("required_mods").isJsonArray()) {
            return List.of();
        }
        List<String> result = new ArrayList<>();
        for (JsonElement value : object.getAsJsonArray("required_mods")) {
            if (value.isJsonPrimitive()) {
                result.add(value.getAsString());
            }
        }
        return List.copyOf(result);
    }

    /**
     * An empty requirement list counts as met. Otherwise every listed mod must be loaded.
     */
    private static boolean requirementsMet(JsonObject object, Predicate<String> modLoaded) {
        for (String mod : requiredMods(object)) {
            if (!modLoaded.test(mod)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the id syntax is checked, and parse failures are rethrown as JsonParseException with
     * the field path. Whether the entity exists is left to the entityAvailable predicate in
     * select.
     */
    private static void validateEntityId(JsonElement raw, String path) {
        if (raw == null || !raw.isJsonPrimitive() || raw.getAsString().isBlank()) {
            throw new JsonParseException(path + " must be a non-blank entity id");
        }
        try {
            ResourceLocation.parse(raw.getAsString());
        } catch (RuntimeException invalid) {
            throw new JsonParseException(path + " is not a valid entity id");
        }
    }
    private static void rejectUnknown(JsonObject object, Set<String> supported, String path) {
        for (String key : object.keySet()) {
            if (!supported.contains(key) && !key.startsWith("_")) {
                throw new JsonParseException(path + " contains an unsupported field: " + key);
            }
        }
    }

    private static String text(JsonObject object, String key, String fallback) {
        return object != null && object.has(key) ? object.get(key).getAsString() : fallback;
    }
    private static double number(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    private EntityTypeSelection() {
    }
}
