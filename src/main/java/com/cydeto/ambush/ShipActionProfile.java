/*
 * Validates one decoded ship profile in its compact constructor. The id is required,
 * schema_version must be 1, action and overrides cannot both be present, and a profile that
 * extends nothing must carry an action.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

/** One parsed profile JSON, either a full action or a validated overlay. */
record ShipActionProfile(
        ResourceLocation id,
        int schemaVersion,
        ResourceLocation extendsProfile,
        JsonObject action,
        JsonObject overrides) {

    ShipActionProfile {
        if (id == null) {
            throw new IllegalArgumentException("Ship profile id cannot be null");
        }
        if (schemaVersion != 1) {
            throw new IllegalArgumentException(
                    "Unsupported ship profile schema_version " + schemaVersion + " for " + id);
        }
        if (action != null && overrides != null) {
            throw new IllegalArgumentException(
                    "Ship profile " + id + " cannot contain both 'action' and 'overrides'");
        }
        if (extendsProfile == null && action == null) {
            throw new IllegalArgumentException("Root ship profile " + id + " must contain 'action'");
        }
        // An extending profile never ends up with null overrides. A profile that has a parent and
        // an action but no overrides gets an empty object here, and the registry's resolution then
        // uses only that empty object.
        if (extendsProfile != null && overrides == null) {
            overrides = new JsonObject();
        }
    }

    boolean extendsAnotherProfile() {
        return extendsProfile != null;
    }
}
