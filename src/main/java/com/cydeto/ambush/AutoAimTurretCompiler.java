/*
 * Rewrites a parsed JSON config tree in place. It walks arrays and objects recursively, and
 * wherever an object holds an auto_aim_turrets array it removes that array and replaces each
 * turret with generated entries. Each turret gets one cannon_swivel_aiming entry, one
 * cannon_mechanical_aiming entry when it has a pitch object, and one redstone_activations entry
 * per cannon. Ids, wheels, cannon mounts and firing buttons must be unique across every turret in
 * that object, and any invalid input throws JsonParseException. All generated entries pass through
 * append, which also rejects an id already present in the target array.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashSet;
import java.util.Set;

/**
 * Expands one logical turret into the independent controller primitives.
 * Turret pitch drivetrains go into cannon_mechanical_aiming; cannon_swivel_aiming
 * is only the gun-group's horizontal bearing; redstone firing stays separate.
 */
final class AutoAimTurretCompiler {
    static void expand(JsonElement element) {
        // Each array element is expanded on its own, and primitives and JSON null are left
        // untouched.
        if (element.isJsonArray()) { element.getAsJsonArray().forEach(AutoAimTurretCompiler::expand); return; }
        if (!element.isJsonObject()) return;
        JsonObject root = element.getAsJsonObject();
        // Removing the declaration keeps it out of the rewritten config, and it stops the child
        // recursion at the end from seeing it again.
        JsonElement declaration = root.remove("auto_aim_turrets");
        if (declaration != null) {
            if (!declaration.isJsonArray()) throw new JsonParseException("auto_aim_turrets must be an array");
            Set<String> ids = new HashSet<>();
            Set<String> wheels = new HashSet<>();
            Set<String> mounts = new HashSet<>();
            // Wheels already used by hand-written swivel entries are seeded first, so a turret
            // cannot claim one of them. A non-object item in that array throws from
            // getAsJsonObject.
            if (root.has("cannon_swivel_aiming") && root.get("cannon_swivel_aiming").isJsonArray()) {
                for (JsonElement item : root.getAsJsonArray("cannon_swivel_aiming")) {
                    wheels.add(position(item.getAsJsonObject(), "steering_wheel_local").toString());
                }
            }
            Set<String> firingButtons = new HashSet<>();
            for (JsonElement turretItem : declaration.getAsJsonArray()) {
                if (!turretItem.isJsonObject()) throw new JsonParseException("auto_aim_turrets entries must be objects");
                JsonObject turret = turretItem.getAsJsonObject();
                // Only whitelisted turret keys are accepted, so a misspelled key fails loudly
                // instead of being silently dropped.
                for (var key : turret.keySet()) {
                    if (!Set.of("id","steering_wheel_local","cannons","pitch","pitch_target_sign",
                            "min_pitch_degrees","max_pitch_degrees","yaw_sign","max_yaw_degrees",
                            "wheel_limit_degrees","fire_tolerance_degrees","range","vertical_tolerance",
                            "repeat_ticks","button_ticks","after_ticks", "firing_arc_degrees", "firing_forward_local",
                            "ballistic", "trajectory", "velocity", "gravity", "drag").contains(key))
                        throw new JsonParseException("Unknown auto_aim_turrets field: " + key);
                }
                // A missing ballistic key counts as false. Ballistic aiming needs an elevation
                // drivetrain, so it is rejected without pitch.
                boolean ballistic = turret.has("ballistic") && turret.get("ballistic").getAsBoolean();
                if (ballistic && !turret.has("pitch")) {
                    throw new JsonParseException("Ballistic turrets require a real pitch drivetrain");
                }
                // A missing id becomes an empty string, which fails isBlank. A repeated id makes
                // ids.add return false, so both cases throw the same error.
                String id = turret.has("id") ? turret.get("id").getAsString() : "";
                if (id.isBlank() || !ids.add(id)) throw new JsonParseException("Turrets require unique non-empty ids");
                JsonArray wheel = position(turret, "steering_wheel_local");
                if (!wheels.add(wheel.toString())) throw new JsonParseException("Two turret controllers cannot share a wheel");
                if (!turret.has("cannons") || !turret.get("cannons").isJsonArray()
                        || turret.getAsJsonArray("cannons").isEmpty())
                    throw new JsonParseException("Turret cannons must be a non-empty array");

                JsonArray cannons = turret.getAsJsonArray("cannons");
                // The first cannon's mount acts as the anchor for both the swivel and the pitch
                // entries of this turret.
                JsonArray master = position(cannons.get(0).getAsJsonObject(), "mount_local");
                JsonObject swivel = new JsonObject();
                swivel.addProperty("id", id);
                // Each generated entry gets its own deep copy, so later edits to one entry cannot
                // alter another or the source array.
                swivel.add("mount_local", master.deepCopy());
                swivel.add("steering_wheel_local", wheel.deepCopy());
                copy(turret, swivel, "yaw_sign","max_yaw_degrees","wheel_limit_degrees","fire_tolerance_degrees",
                        "firing_arc_degrees", "firing_forward_local");
                // Validation sees the copied firing-arc fields and runs before fire_requires_pitch
                // is added.
                TurretFiringSector.validate(swivel);
                // This is true only for a non-ballistic turret with pitch. For example, pitch plus
                // ballistic true gives false.
                swivel.addProperty("fire_requires_pitch", turret.has("pitch") && !ballistic);
                append(root, "cannon_swivel_aiming", swivel);

                if (turret.has("pitch")) {
                    JsonElement pitchDeclaration = turret.get("pitch");
                    if (!pitchDeclaration.isJsonObject()) throw new JsonParseException("Turret pitch must describe its physical drivetrain");
                    JsonObject pitch = new JsonObject();
                    pitch.addProperty("id", id + "_pitch");
                    pitch.add("mount_local", master.deepCopy());
                    // The pitch fields and the ballistic solver settings are copied only when
                    // present. The entry id is the turret id plus "_pitch", and the fire entries
                    // below refer to it.
                    copy(turret, pitch, "pitch","pitch_target_sign","min_pitch_degrees","max_pitch_degrees");
                    copy(turret, pitch, "ballistic", "trajectory", "velocity", "gravity", "drag");
                    pitch.addProperty("require_reachable_firing_solution", true);
                    append(root, "cannon_mechanical_aiming", pitch);
                }

                // Gun ids are numbered in cannon order, so turret "t1" with two cannons yields
                // "t1_gun_0" and "t1_gun_1".
                int number = 0;
                for (JsonElement cannonItem : cannons) {
                    JsonObject cannon = cannonItem.getAsJsonObject();
                    // Cannons accept only a mount and a firing button.
                    for (var key : cannon.keySet()) if (!Set.of("mount_local","fire_button_local").contains(key))
                        throw new JsonParseException("Unknown turret cannon field: " + key);
                    JsonArray mount = position(cannon, "mount_local");
                    // The mounts set spans all turrets in this object, so two turrets cannot list
                    // the same cannon mount.
                    if (!mounts.add(mount.toString())) throw new JsonParseException("Duplicate turret cannon mount");
                    JsonObject fire = new JsonObject();
                    fire.addProperty("id", id + "_gun_" + number++);
                    JsonArray button = position(cannon, "fire_button_local");
                    // Button uniqueness also spans every turret in this object.
                    if (!firingButtons.add(button.toString())) {
                        throw new JsonParseException("Two guns cannot own the same firing button");
                    }
                    JsonArray positions = new JsonArray(); positions.add(button.deepCopy()); fire.add("positions", positions);
                    fire.add("fire_mount_local", mount.deepCopy()); fire.addProperty("state","button");
                    fire.addProperty("signal", 15); fire.addProperty("fire_mode", "button");
                    fire.addProperty("require_living_crew", true); fire.addProperty("cannon_swivel_aiming", id);
                    if (turret.has("pitch")) fire.addProperty("cannon_mechanical_aiming", id + "_pitch");
                    // Ballistic guns also get an alignment gate aimed along local [0,0,1]. Its arc
                    // is the turret's fire_tolerance_degrees, or 5.0 when that key is absent.
                    if (ballistic) {
                        JsonObject alignment = new JsonObject();
                        alignment.add("mount_local", mount.deepCopy());
                        alignment.add("aim_local", JsonParser.parseString("[0,0,1]"));
                        alignment.addProperty("arc_degrees", turret.has("fire_tolerance_degrees")
                                ? turret.get("fire_tolerance_degrees").getAsDouble() : 5.0);
                        fire.add("cannon_alignment", alignment);
                    }
                    // Defaults are written first so the copy that follows overwrites them. A
                    // turret with range 64 ends up with 64, and one without range keeps 128.
                    fire.addProperty("range",128); fire.addProperty("repeat_ticks",100);
                    fire.addProperty("button_ticks",6); fire.addProperty("after_ticks",200);
                    copy(turret, fire, "range","vertical_tolerance","repeat_ticks","button_ticks","after_ticks");
                    append(root, "redstone_activations", fire);
                }
                // Setting this flag is repeated for every turret, which yields the same value.
                root.addProperty("assemble_swivel_bearings", true);
            }
        }
        // Children are visited after the rewrite, so the newly appended arrays are walked as well.
        for (JsonElement child : root.asMap().values()) expand(child);
    }

    /**
     * Returns the array as stored in the object, not a copy, which is why callers deepCopy it
     * before adding it elsewhere.
     */
    private static JsonArray position(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray() || object.getAsJsonArray(key).size() != 3) {
            throw new JsonParseException(key + " must be [x,y,z]");
        }
        JsonArray out = object.getAsJsonArray(key);
        for (JsonElement value : out) {
            // Each coordinate must be a finite whole number. For example, 2.5 differs from its int
            // value 2 and is rejected.
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !Double.isFinite(value.getAsDouble()) || value.getAsDouble() != value.getAsInt()) {
                throw new JsonParseException(key + " coordinates must be integers");
            }
        }
        return out;
    }

    /**
     * Keys absent from the source are skipped, and present values are deep-copied.
     */
    private static void copy(JsonObject source, JsonObject target, String... keys) {
        for (String key : keys) if (source.has(key)) target.add(key, source.get(key).deepCopy());
    }
    /**
     * The target array is created on first use. An existing non-array value under the key throws.
     */
    private static void append(JsonObject root, String key, JsonObject value) {
        if (!root.has(key)) root.add(key, new JsonArray());
        if (!root.get(key).isJsonArray()) throw new JsonParseException(key + " must be an array");
        for (JsonElement existing : root.getAsJsonArray(key)) {
            // Ids are compared with JsonElement.equals, and existing entries that are not objects
            // are ignored by the duplicate check.
            if (existing.isJsonObject() && value.get("id").equals(existing.getAsJsonObject().get("id"))) {
                throw new JsonParseException("Duplicate " + key + " id");
            }
        }
        root.getAsJsonArray(key).add(value);
    }
    private AutoAimTurretCompiler() {}
}
