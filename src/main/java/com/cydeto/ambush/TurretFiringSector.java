/*
 * Checks a turret's optional horizontal firing sector given in its JSON. validate returns when
 * neither key is present, and otherwise requires both, an arc in (0, 360] and a three-element
 * forward vector with finite x and z, y exactly 0 and a nonzero horizontal length, throwing
 * JsonParseException otherwise. contains treats a missing arc as no limit and reads the config
 * without checks of its own, so it depends on validate having passed.
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

final class TurretFiringSector {
    private TurretFiringSector() {}

    static void validate(JsonObject turret) {
        if (!turret.has("firing_arc_degrees") && !turret.has("firing_forward_local")) return;
        if (!turret.has("firing_arc_degrees") || !turret.has("firing_forward_local")
            || !turret.get("firing_forward_local").isJsonArray()
            || turret.getAsJsonArray("firing_forward_local").size() != 3) {
            throw new JsonParseException("Turret firing sector requires an arc and horizontal forward vector");
        }
        double arc = turret.get("firing_arc_degrees").getAsDouble();
        JsonArray forward = turret.getAsJsonArray("firing_forward_local");
        double x = forward.get(0).getAsDouble(), y = forward.get(1).getAsDouble(), z = forward.get(2).getAsDouble();
        if (!Double.isFinite(arc) || arc <= 0 || arc > 360 || !Double.isFinite(x)
            || !Double.isFinite(z) || y != 0 || Math.hypot(x, z) < .000001d) {
            throw new JsonParseException("Turret firing arc must be 0..360 and forward must be a nonzero horizontal vector");
        }
    }

    static boolean contains(JsonObject turret, double targetBearing) {
        if (!turret.has("firing_arc_degrees")) return true;
        JsonArray local = turret.getAsJsonArray("firing_forward_local");
        // Bearing of the forward vector from atan2(x, -z): (0, 0, -1) gives 0 degrees and (1, 0,
        // 0) gives 90.
        double forward = Math.toDegrees(Math.atan2(local.get(0).getAsDouble(), -local.get(2).getAsDouble()));
        double radians = Math.toRadians(targetBearing - forward);
        // Wrap the bearing difference into -180..180 degrees
        double offset = Math.toDegrees(Math.atan2(Math.sin(radians), Math.cos(radians)));
        double arc = turret.get("firing_arc_degrees").getAsDouble();
        // Example: arc 90 and forward 0 with target bearing 350 wrap to an offset of -10, inside
        // the 45 degree half arc, while bearing 50 is outside; the tiny epsilon keeps a target
        // exactly on the edge inside despite rounding.
        return Double.isFinite(offset) && Math.abs(offset) <= arc / 2 + 1.0e-8d;
    }
}
