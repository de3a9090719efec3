/*
 * Reads, creates and passes on an encounter instance UUID. The UUID is kept as a string property
 * on a Gson action object, so that related actions can carry the same id.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

final class EncounterIds {
    static final String JSON_KEY = "_ambush_encounter_instance_id";

    private EncounterIds() {}

    /**
     * Returns null when the action is null, the key is absent or JSON null, or the value is not a
     * parseable UUID string, for example a number or a nested object.
     */
    static UUID read(JsonObject action) {
        if (action == null || !action.has(JSON_KEY)) return null;
        JsonElement element = action.get(JSON_KEY);
        if (element == null || element.isJsonNull()) return null;
        try {
            return UUID.fromString(element.getAsString());
        } catch (IllegalArgumentException | IllegalStateException ignored) {
            return null;
        }
    }

    static UUID ensure(JsonObject action) {
        UUID existing = read(action);
        if (existing != null) return existing;
        UUID created = UUID.randomUUID();
        // The action itself is changed here, so later reads of the same object return this id.
        action.addProperty(JSON_KEY, created.toString());
        return created;
    }

    /// Uses the existing ID, else stores and returns the fallback, else mints a new one.
    static UUID resolve(JsonObject action, UUID fallback) {
        UUID existing = read(action);
        if (existing != null) return existing;
        if (fallback == null) return ensure(action);
        action.addProperty(JSON_KEY, fallback.toString());
        return fallback;
    }

    static void inherit(JsonObject parent, JsonObject child) {
        // A child that already has the key is never overwritten, even when its value is
        // unparseable.
        if (parent == null || child == null || child.has(JSON_KEY)) return;
        UUID id = read(parent);
        if (id != null) child.addProperty(JSON_KEY, id.toString());
    }
}
