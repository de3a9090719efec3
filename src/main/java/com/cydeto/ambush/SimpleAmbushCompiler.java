/*
 * Turns one ambush definition JSON object into an expanded, normalized JSON object and leaves the
 * source untouched. `expand` runs a fixed pipeline on a working copy. It rejects the old
 * `requires` key and rebuilds the short `easy` format into full trigger, wave and condition
 * objects. It then records metadata, preloads bundled ship profiles when no resource manager is
 * given, and replaces profile references in `actions` with concrete actions. After that it renames
 * legacy option keys, hands the tree to `AutoAimTurretCompiler`, adds durability and capture
 * defaults for natural airships, and strips authoring-only keys. Every pass except profile
 * resolution edits the working copy in place, so the order of passes decides which keys later
 * passes see.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Holds only static helpers and keeps no state, so concurrent calls share nothing except the
 * profile registry they use.
 */
final class SimpleAmbushCompiler {
    /**
     * Passes a null source id and a null resource manager, so bundled profiles are preloaded and
     * error messages show "null" as the source.
     */
    static JsonObject expand(JsonObject source) {
        return expand(source, null, null);
    }

    /**
     * A non-null manager here skips the bundled-profile preload; errors still report a null source
     * id.
     */
    static JsonObject expand(JsonObject source, ResourceManager resources) {
        return expand(source, null, resources);
    }

    static JsonObject expand(JsonObject source, ResourceLocation sourceId, ResourceManager resources) {
        // Input with the old key fails outright instead of being translated, so callers see an
        // error rather than a silently ignored dependency list.
        if (source.has("requires")) {
            throw new JsonParseException("requires was removed; use requires_mods");
        }
        // The format name is matched without regard to case; a missing `format` selects the full
        // format.
        boolean easy = "easy".equalsIgnoreCase(text(source, "format", ""));
        // The full format works on a deep copy because every later pass mutates `output` in place.
        JsonObject output = easy ? expandEasy(source) : source.deepCopy();
        // Reads from the original source, so `name` and `description` are recorded even in easy
        // format, where `expandEasy` does not copy them.
        metadata(source, output);
        if (resources == null) {
            preloadBundledProfiles(output);
        }
        // Profile resolution must come before legacy translation and the policies, so fields
        // brought in from profiles are also renamed and given defaults.
        resolveProfiles(output, sourceId);
        translateLegacyOptions(output, sourceId);
        AutoAimTurretCompiler.expand(output);
        applyTinyVesselDurabilityPolicy(output);
        applyNaturalCapturePolicy(output);
        // These keys are removed last; `metadata` has already preserved name, description and
        // required mods under underscore-prefixed keys.
        output.remove("name");
        output.remove("description");
        output.remove("requires");
        output.remove("requires_mods");
        output.remove("format");
        return output;
    }

    /**
     * Acts only when `natural_airship` is an object whose `threat_tier`, matched without regard to
     * case, is "tiny". A missing tier defaults to "" here, so it is not treated as tiny.
     */
    private static void applyTinyVesselDurabilityPolicy(JsonObject output) {
        if (!output.has("natural_airship") || !output.get("natural_airship").isJsonObject()) {
            return;
        }
        String threatTier = text(output.getAsJsonObject("natural_airship"), "threat_tier", "").toLowerCase(java.util.Locale.ROOT);
        if (!"tiny".equals(threatTier) || !output.has("actions")) {
            return;
        }
        applyTinyVesselDurability(output.get("actions"));
    }

    /**
     * Walks every nested array and object. Any object typed `sable_structure` or `sable_boat` gets
     * both durability fields overwritten, even if the author set them; `sable_car` is left alone.
     */
    private static void applyTinyVesselDurability(JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                applyTinyVesselDurability(child);
            }
            return;
        }
        JsonObject action = element.getAsJsonObject();
        String type = text(action, "type", "");
        if (Set.of("sable_structure", "sable_boat").contains(type)) {
            action.addProperty("health_ignore_envelope", false);
            action.addProperty("destroyed_cleanup_percent", 70);
        }
        // The values are copied into a list before recursing, so the loop does not walk the live
        // entry set of the object being edited.
        for (JsonElement child : action.entrySet().stream().map(Map.Entry::getValue).toList()) {
            applyTinyVesselDurability(child);
        }
    }

    /**
     * Only medium, heavy and elite tiers get default capture. A missing tier defaults to "tiny"
     * here and so gets none.
     */
    private static void applyNaturalCapturePolicy(JsonObject output) {
        if (!output.has("natural_airship") || !output.get("natural_airship").isJsonObject()) {
            return;
        }
        String threatTier = text(output.getAsJsonObject("natural_airship"), "threat_tier", "tiny").toLowerCase(java.util.Locale.ROOT);
        if (!Set.of("medium", "heavy", "elite").contains(threatTier)) {
            return;
        }
        if (output.has("actions")) {
            addDefaultCapture(output.get("actions"));
        }
    }

    /**
     * Adds a capture block only where none exists, so an author's own `capture` is kept as is. The
     * default allows capture at up to 25 percent destroyed and plays a sound at the structure,
     * then sends a message.
     */
    private static void addDefaultCapture(JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                addDefaultCapture(child);
            }
            return;
        }
        JsonObject action = element.getAsJsonObject();
        String type = text(action, "type", "");
        if (Set.of("sable_structure", "sable_boat", "sable_car").contains(type) && !action.has("capture")) {
            JsonObject capture = new JsonObject();
            capture.addProperty("max_destroyed_percent", 25);
            JsonArray captureActions = new JsonArray();
            JsonObject sound = new JsonObject();
            sound.addProperty("type", "sound");
            sound.addProperty("sound", "minecraft:ui.toast.challenge_complete");
            sound.addProperty("at", "structure");
            sound.addProperty("volume", 1.5D);
            captureActions.add(sound);
            JsonObject message = new JsonObject();
            message.addProperty("type", "message");
            message.addProperty("message", "The ship has been captured.");
            captureActions.add(message);
            capture.add("actions", captureActions);
            action.add("capture", capture);
        }
        // The `capture` key is skipped, so neither the inserted default nor an author's capture
        // block is searched for more vessels.
        for (Map.Entry<String, JsonElement> child : action.entrySet()) {
            if (!"capture".equals(child.getKey())) {
                addDefaultCapture(child.getValue());
            }
        }
    }

    /**
     * A non-array `actions` value is left untouched. Otherwise the array is replaced by a freshly
     * built, resolved copy.
     */
    private static void resolveProfiles(JsonObject output, ResourceLocation sourceId) {
        if (!output.has("actions") || !output.get("actions").isJsonArray()) {
            return;
        }
        output.add("actions", resolveNestedProfileElement(output.get("actions"), sourceId));
    }

    /**
     * Scans the whole output, not only `actions`. It asks the registry to load the bundled profile
     * for each explicit profile action and each legacy concrete action that names a profile. Ids
     * that do not parse are skipped here; `parseProfileId` reports them during resolution.
     */
    private static void preloadBundledProfiles(JsonElement element) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                preloadBundledProfiles(child);
            }
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        if (object.has("profile") && ("profile".equals(type) || isLegacyConcreteProfileAction(object))) {
            ResourceLocation profileId = ResourceLocation.tryParse(object.get("profile").getAsString());
            if (profileId != null) ShipActionProfileRegistry.loadBundledIfPresent(profileId);
        }
        for (JsonElement child : object.entrySet().stream().map(Map.Entry::getValue).toList()) {
            preloadBundledProfiles(child);
        }
    }

    /**
     * Rebuilds the tree instead of editing it. Primitives and nulls are deep-copied, and a Java
     * null becomes `JsonNull`. Each object is resolved first and its fields are resolved
     * afterwards, so a profile whose result contains another profile action also gets that nested
     * action resolved.
     */
    private static JsonElement resolveNestedProfileElement(JsonElement element, ResourceLocation sourceId) {
        if (element == null || element.isJsonNull() || element.isJsonPrimitive()) {
            return element == null ? JsonNull.INSTANCE : element.deepCopy();
        }
        if (element.isJsonArray()) {
            JsonArray resolved = new JsonArray();
            for (JsonElement child : element.getAsJsonArray()) {
                resolved.add(resolveNestedProfileElement(child, sourceId));
            }
            return resolved;
        }
        // Whatever form the action takes, `resolveProfileAction` returns a new object, and its
        // fields are then copied again recursively.
        JsonObject resolvedObject = resolveProfileAction(sourceId, element.getAsJsonObject());
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> field : resolvedObject.entrySet()) {
            copy.add(field.getKey(), resolveNestedProfileElement(field.getValue(), sourceId));
        }
        return copy;
    }

    /**
     * Handles two forms. An explicit `type: profile` action merges the registry result with its
     * `overrides`. A legacy concrete action that names a `profile` merges the registry result with
     * the action itself in the position that `overrides` takes in the explicit form. Any other
     * object is deep-copied.
     */
    private static JsonObject resolveProfileAction(ResourceLocation sourceId, JsonObject action) {
        if (action == null) {
            return null;
        }
        // In the explicit form only `overrides` and keys starting with `_ambush_` carry over from
        // the action; every other key on it is dropped.
        if (action.has("type") && "profile".equals(action.get("type").getAsString())) {
            if (!action.has("profile")) {
                throw new IllegalArgumentException(sourceId + ": type:'profile' action is missing 'profile'");
            }
            ResourceLocation profileId = parseProfileId(sourceId, action);
            JsonObject base;
            // Wraps any registry failure so the message names the datapack source and the profile
            // id.
            try {
                base = ShipActionProfileRegistry.requireResolved(profileId);
            } catch (RuntimeException exception) {
                throw new IllegalArgumentException(sourceId + ": profile " + profileId + " failed to resolve: " + exception.getMessage(), exception);
            }
            JsonObject overrides = action.has("overrides") ? action.getAsJsonObject("overrides") : new JsonObject();
            JsonObject resolved = JsonDeepMerge.merge(base, overrides);
            for (Map.Entry<String, JsonElement> entry : action.entrySet()) {
                if (entry.getKey().startsWith("_ambush_")) {
                    resolved.add(entry.getKey(), entry.getValue().deepCopy());
                }
            }
            // A profile that yields no type, or yields another `profile` type, is rejected, so
            // every resolved action has a concrete type.
            if (!resolved.has("type") || "profile".equals(resolved.get("type").getAsString())) {
                throw new IllegalArgumentException(sourceId + ": profile " + profileId + " did not resolve to a concrete action");
            }
            return resolved;
        }

        // Registry failures in this legacy branch are not wrapped with source context. The
        // `profile` key is removed from the merged result, so that result no longer names a
        // profile.
        if (action != null && action.has("profile") && isLegacyConcreteProfileAction(action)) {
            ResourceLocation profileId = parseProfileId(sourceId, action);
            JsonObject resolved = ShipActionProfileRegistry.requireResolved(profileId);
            JsonObject merged = JsonDeepMerge.merge(resolved, action);
            merged.remove("profile");
            return merged;
        }
        return action.deepCopy();
    }

    /**
     * `ResourceLocation.tryParse` returns null for malformed ids, and that null is turned into an
     * error naming the source.
     */
    private static ResourceLocation parseProfileId(ResourceLocation sourceId, JsonObject action) {
        String rawProfileId = action.get("profile").getAsString();
        ResourceLocation profileId = ResourceLocation.tryParse(rawProfileId);
        if (profileId == null) {
            throw new IllegalArgumentException(sourceId + ": invalid ship profile id " + rawProfileId);
        }
        return profileId;
    }

    /**
     * This list includes `sable_formation`, which neither the durability policy nor the capture
     * policy touches.
     */
    private static boolean isLegacyConcreteProfileAction(JsonObject action) {
        String type = action.has("type") ? action.get("type").getAsString() : "";
        return Set.of("sable_structure", "sable_formation", "sable_boat", "sable_car").contains(type);
    }

    private static void translateLegacyOptions(JsonObject output, ResourceLocation sourceId) {
        if (!output.has("actions") || !output.get("actions").isJsonArray()) {
            return;
        }
        translateLegacyOptionsInTree(output.getAsJsonArray("actions"), sourceId);
    }

    /**
     * Only objects that have a `type` are renamed. Every nested value is then visited, so actions
     * nested inside other actions are translated too.
     */
    private static void translateLegacyOptionsInTree(JsonElement element, ResourceLocation sourceId) {
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                translateLegacyOptionsInTree(child, sourceId);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject action = element.getAsJsonObject();
        if (action.has("type")) {
            normalizeAnalogStepAlias(sourceId, action);
            alias(action, "spawn_angle_degrees", "spawn_bearing_degrees");
            alias(action, "schematic_rotation_degrees", "schematic_rotation");
            // Both old cleanup keys map to the same new key. If both are present, the ticks form
            // runs first, and the flag form is then dropped because the new key already exists.
            alias(action, "split_off_despawn_ticks", "split_fragment_cleanup");
            alias(action, "split_off_despawn", "split_fragment_cleanup");
            // Folds the two old search keys into `spawn_clearance`. Values already in
            // `spawn_clearance` win, and a non-object `spawn_clearance` is replaced by a new
            // object.
            if (action.has("air_step") || action.has("air_search_attempts")) {
                JsonObject clearance = action.has("spawn_clearance") && action.get("spawn_clearance").isJsonObject()
                        ? action.getAsJsonObject("spawn_clearance")
                        : new JsonObject();
                if (!clearance.has("search_step") && action.has("air_step")) {
                    clearance.add("search_step", action.get("air_step").deepCopy());
                }
                if (!clearance.has("maximum_attempts") && action.has("air_search_attempts")) {
                    clearance.add("maximum_attempts", action.get("air_search_attempts").deepCopy());
                }
                action.add("spawn_clearance", clearance);
                action.remove("air_step");
                action.remove("air_search_attempts");
            }
            // An altitude controller's analog_step is copied to max_signal_step unless that is already set.
            JsonObject controller = action.has("altitude_controller") && action.get("altitude_controller").isJsonObject()
                    ? action.getAsJsonObject("altitude_controller") : null;
            if (controller != null && controller.has("analog_step") && !controller.has("max_signal_step")) {
                controller.add("max_signal_step", controller.get("analog_step").deepCopy());
            }
        }
        // Recursion happens after this object's keys are renamed, so objects added by the renames,
        // such as `spawn_clearance`, are also visited.
        for (JsonElement child : action.entrySet().stream().map(Map.Entry::getValue).toList()) {
            translateLegacyOptionsInTree(child, sourceId);
        }
    }

    /**
     * When both keys are present, the new key is kept and the old one is dropped. A null source id
     * is replaced only in the log message.
     */
    private static void normalizeAnalogStepAlias(ResourceLocation sourceId, JsonObject action) {
        if (action == null || !action.has("analog_step")) {
            return;
        }
        ResourceLocation safeSourceId = sourceId == null ? ResourceLocation.parse("ambush:unknown") : sourceId;
        if (action.has("max_signal_step")) {
            Ambush.LOGGER.warn(
                    "Ambush datapack {} contains both 'analog_step' and 'max_signal_step'; 'max_signal_step' wins.",
                    safeSourceId);
            action.remove("analog_step");
            return;
        }

        // `remove` returns the removed element, so the value is moved rather than copied.
        action.add("max_signal_step", action.remove("analog_step"));
        Ambush.LOGGER.warn(
                "Ambush datapack {} uses deprecated 'analog_step'; use 'max_signal_step' instead.",
                safeSourceId);
    }

    /**
     * If both names are present, the new name wins and the old one is dropped. Otherwise the old
     * value is converted for the two special targets or copied under the new name.
     */
    private static void alias(JsonObject action, String oldName, String newName) {
        if (!action.has(oldName)) {
            return;
        }
        if (action.has(newName)) {
            action.remove(oldName);
            return;
        }
        if ("schematic_rotation".equals(newName)) {
            // Degrees are brought into the range 0 to 360 and then snapped to the nearest quarter
            // turn. For example, -90 becomes 270, which maps to counterclockwise_90; 100 maps to
            // clockwise_90; 350 maps to none.
            double degrees = action.get(oldName).getAsDouble();
            double normalized = ((degrees % 360.0D) + 360.0D) % 360.0D;
            action.addProperty(newName, normalized < 45.0D || normalized >= 315.0D ? "none" : normalized < 135.0D ? "clockwise_90"
                    : normalized < 225.0D ? "clockwise_180" : "counterclockwise_90");
        } else if ("split_fragment_cleanup".equals(newName)) {
            JsonObject cleanup = action.has(newName) && action.get(newName).isJsonObject()
                    ? action.getAsJsonObject(newName) : new JsonObject();
            // Both old cleanup keys produce timed mode. Only the ticks variant also supplies
            // `despawn_after_ticks`.
            cleanup.addProperty("mode", "timed");
            if ("split_off_despawn_ticks".equals(oldName)) {
                cleanup.add("despawn_after_ticks", action.get(oldName).deepCopy());
            }
            action.add(newName, cleanup);
        } else {
            action.add(newName, action.get(oldName).deepCopy());
        }
        action.remove(oldName);
    }

    /**
     * Builds the full format from short keys: a trigger with its chance, a cooldown group, a
     * weight, a wave with spawn radii and mob groups, and optional conditions. Unset values fall
     * back to preset-dependent defaults.
     */
    private static JsonObject expandEasy(JsonObject source) {
        JsonObject output = new JsonObject();
        String preset = text(source, "preset", "ground").toLowerCase(java.util.Locale.ROOT);
        // The preset picks the default trigger: "portal" gives portal, "village" and "outpost"
        // give structure, and everything else gives interval. An explicit `trigger` replaces this
        // default.
        String defaultTrigger = switch (preset) {
            case "portal" -> "portal";
            case "village", "outpost" -> "structure";
            default -> "interval";
        };
        String trigger = text(source, "trigger", defaultTrigger);
        JsonObject triggerConfig = new JsonObject();
        triggerConfig.addProperty("type", trigger);
        // Seconds become ticks at 20 per second, so the defaults of 60 and 300 seconds give 1200
        // and 6000 ticks.
        triggerConfig.addProperty("check_every_ticks", integer(source, "check_every_seconds", 60) * 20);
        triggerConfig.addProperty("cooldown_ticks", integer(source, "cooldown_seconds", 300) * 20);
        JsonObject chance = new JsonObject();
        chance.addProperty("mode", "flat");
        // The percentage becomes a fraction used for both base and max, so the default of 5 gives
        // 0.05 with a flat chance.
        chance.addProperty("base", number(source, "chance", 5.0D) / 100.0D);
        chance.addProperty("max", number(source, "chance", 5.0D) / 100.0D);
        chance.addProperty("reset_on_success", true);
        triggerConfig.add("chance", chance);
        output.add("trigger", triggerConfig);
        // Without an explicit group, the name is lowercased and each run of other characters
        // becomes one underscore. For example, "Night Raid!" gives "night_raid_".
        output.addProperty("cooldown_group", text(source, "cooldown_group",
                text(source, "name", "easy_ambush").toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_]+", "_")));
        output.addProperty("weight", number(source, "weight", 100.0D));

        JsonObject wave = new JsonObject();
        boolean nearPlayer = source.has("spawn_near_player") && source.get("spawn_near_player").getAsBoolean();
        // Near the player the defaults are 4 and 16; otherwise they are 40 and 56. `distance`
        // takes priority over `radius`, and the maximum is raised to at least the minimum, so a
        // minimum of 60 with the default radius gives 60 for both.
        double minimum = number(source, "minimum_distance", nearPlayer ? 4.0D : 40.0D);
        double maximum = Math.max(minimum, number(source, "distance", number(source, "radius", nearPlayer ? 16.0D : 56.0D)));
        wave.addProperty("minimum_radius", minimum);
        wave.addProperty("radius", maximum);
        wave.addProperty("maximum_attempts_per_member", integer(source, "attempts", 48));

        // The author's conditions are deep-copied. The night, sky and village/outpost presets then
        // overwrite their condition keys, while weather is added only when the author has not set
        // it.
        JsonObject conditions = source.has("conditions") && source.get("conditions").isJsonObject()
                ? source.getAsJsonObject("conditions").deepCopy() : new JsonObject();
        if ("night".equals(preset)) {
            conditions.addProperty("time", "night");
        }
        if (!conditions.has("weather")) {
            if ("thunder".equals(preset) || "storm".equals(preset) || "stormy".equals(preset)) {
                conditions.addProperty("weather", "thunder");
            } else if ("rain".equals(preset) || "rainy".equals(preset)) {
                conditions.addProperty("weather", "rain");
            }
        }
        if ("sky".equals(preset)) {
            JsonObject height = new JsonObject();
            height.addProperty("min", integer(source, "min_y", 128));
            height.addProperty("max", integer(source, "max_y", 512));
            conditions.add("height", height);
        }
        if ("village".equals(preset) || "outpost".equals(preset)) {
            JsonArray structures = new JsonArray();
            structures.add("village".equals(preset) ? "#minecraft:village" : "minecraft:pillager_outpost");
            conditions.add("structures", structures);
        }
        // An empty conditions object is left out of the output.
        if (!conditions.isEmpty()) {
            output.add("conditions", conditions);
        }

        JsonArray groups = new JsonArray();
        // A `mobs` array takes priority over `mob`, and non-object entries in it are skipped. A
        // single `mob` may be a full group object or just an entity value, and its count falls
        // back to the root `count`, then to 1.
        if (source.has("mobs") && source.get("mobs").isJsonArray()) {
            source.getAsJsonArray("mobs").forEach(raw -> {
                if (raw.isJsonObject()) {
                    groups.add(expandMob(raw.getAsJsonObject(), source, preset));
                }
            });
        } else if (source.has("mob")) {
            JsonObject group = new JsonObject();
            if (source.get("mob").isJsonObject()) {
                group = source.getAsJsonObject("mob").deepCopy();
            } else {
                group.add("entity", source.get("mob").deepCopy());
            }
            if (!group.has("count")) {
                group.addProperty("count", integer(source, "count", 1));
            }
            groups.add(expandMob(group, source, preset));
        }
        // The `groups` key is added only when at least one group was built.
        if (!groups.isEmpty()) {
            wave.add("groups", groups);
        }
        output.add("wave", wave);
        // These keys are copied over whatever was built. Because `wave` is in the list, an
        // explicit `wave` in the source replaces the whole generated wave.
        copy(source, output, "actions", "effects", "sounds", "unlock", "wave", "weight_scaling",
                "first_unlock_weight", "kill_entity", "kill_count");
        // A single `sound` is wrapped in an array only when no `sounds` array was copied.
        if (source.has("sound") && !output.has("sounds")) {
            JsonArray sounds = new JsonArray();
            sounds.add(source.get("sound").deepCopy());
            output.add("sounds", sounds);
        }
        return output;
    }

    /**
     * Renames `mob` to `entity` and `amount` to `count` only when the new key is absent. It fills
     * in defaults without overwriting group values. Placement comes from the preset: sky gives
     * air, water gives water, and anything else gives land. Banner and particles are inherited
     * from the root definition.
     */
    private static JsonObject expandMob(JsonObject source, JsonObject root, String preset) {
        JsonObject group = source.deepCopy();
        if (group.has("mob") && !group.has("entity")) {
            group.add("entity", group.remove("mob"));
        }
        if (group.has("amount") && !group.has("count")) {
            group.add("count", group.remove("amount"));
        }
        String placement = switch (preset) {
            case "sky" -> "air";
            case "water" -> "water";
            default -> "land";
        };
        group.addProperty("placement", text(group, "placement", placement));
        if (!group.has("avoid_line_of_sight")) {
            group.addProperty("avoid_line_of_sight", true);
        }
        if (!group.has("persistent")) {
            group.addProperty("persistent", true);
        }
        if (!group.has("target")) {
            group.addProperty("target", "nearby_players");
        }
        if (!group.has("friendly_fire")) {
            group.addProperty("friendly_fire", false);
        }
        if (!group.has("banner") && root.has("banner")) {
            group.add("banner", root.get("banner").deepCopy());
        }
        if (!group.has("particles") && root.has("particles")) {
            group.add("particles", root.get("particles").deepCopy());
        }
        return group;
    }

    /**
     * Stores authoring metadata under underscore-prefixed keys. A single `requires_mods` value is
     * wrapped in an array. Entries of an array value are added without `deepCopy`.
     */
    private static void metadata(JsonObject source, JsonObject output) {
        if (source.has("name")) {
            output.add("_display_name", source.get("name").deepCopy());
        }
        if (source.has("description")) {
            output.add("_description", source.get("description").deepCopy());
        }
        JsonElement requiredMods = source.has("requires_mods") ? source.get("requires_mods") : null;
        if (requiredMods != null) {
            JsonArray mods = new JsonArray();
            if (requiredMods.isJsonArray()) {
                requiredMods.getAsJsonArray().forEach(mods::add);
            } else {
                mods.add(requiredMods.deepCopy());
            }
            output.add("_required_mods", mods);
        }
    }

    /**
     * Keys missing from the source are skipped, and keys that are present overwrite anything
     * already in the target.
     */
    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            if (from.has(key)) {
                to.add(key, from.get(key).deepCopy());
            }
        }
    }

    /**
     * The fallback applies only when the key is absent. A present value is converted with Gson's
     * `getAs` methods, so a JSON null or a mismatched type is not replaced by the fallback.
     */
    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) ? object.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) ? object.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        return object.has(key) ? object.get(key).getAsDouble() : fallback;
    }

    /**
     * The private constructor keeps the class from being instantiated outside itself.
     */
    private SimpleAmbushCompiler() {
    }
}
