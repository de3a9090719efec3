package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Resolves which faction owns an action: the action's own {@code faction}
 * declaration, else the nearest declaring ancestor, else a fallback.
 */
final class FactionOwnership {
    /** Bounds the ancestor walk so a malformed chain or cycle ends in a "no faction" answer. */
    private static final int MAX_INHERITANCE_DEPTH = 8;

    /** A resolved faction, its posture, and whether the posture was authored on the
     *  declaring line. */
    record Identity(ResourceLocation faction, FactionBehavior behavior, boolean behaviorAuthored) {
        /**
         * A null faction makes present() false. Resolution treats this as "nothing declared".
         */
        static final Identity NONE = new Identity(null, FactionBehavior.NONE, false);

        /** The same identity with the posture marked as not authored. */
        Identity(ResourceLocation faction, FactionBehavior behavior) {
            this(faction, behavior, false);
        }

        boolean present() {
            return faction != null;
        }
    }

    /** The two facts inheritance needs, however the caller stores actions. */
    interface ActionSource {
        JsonObject action(UUID id);

        UUID parent(UUID id);
    }

    private FactionOwnership() {
    }

    /** Resolves an action's owner, falling back to NONE. */
    static Identity resolve(JsonObject action, UUID parentActionId, ActionSource source) {
        return resolve(action, parentActionId, source, Identity.NONE);
    }

    /** The owner of an action: its own declaration first, then the nearest declaring
     *  ancestor, then {@code fallback} (NONE when null). */
    static Identity resolve(JsonObject action, UUID parentActionId, ActionSource source, Identity fallback) {
        Identity own = declared(action);
        if (own.present())
            return own;
        // The visited set ends a cycle such as A→B→A. The depth cap of 8 ends long chains.
        Set<UUID> visited = new HashSet<>();
        UUID cursor = parentActionId;
        for (int depth = 0; depth < MAX_INHERITANCE_DEPTH
                && cursor != null && visited.add(cursor); depth++) {
            // With no source there are no ancestors, and the walk stops after one step.
            JsonObject ancestor = source == null ? null : source.action(cursor);
            // An ancestor with no stored action does not stop the walk; its parent is still asked.
            if (ancestor != null) {
                Identity inherited = declared(ancestor);
                if (inherited.present())
                    return inherited;
            }
            cursor = source == null ? null : source.parent(cursor);
        }
        // The fallback is used only when neither the action nor any reachable ancestor declares a
        // faction.
        return fallback == null ? Identity.NONE : fallback;
    }

    /** Whatever this one line declares; a missing or malformed faction yields NONE so
     *  the caller may still ask an ancestor. */
    static Identity declared(JsonObject action) {
        if (action == null || !action.has("faction")) return Identity.NONE;
        // An object or array value yields NONE instead of throwing.
        if (!action.get("faction").isJsonPrimitive()) return Identity.NONE;
        String raw = action.get("faction").getAsString();
        if (raw.isBlank()) return Identity.NONE;
        ResourceLocation faction;
        try {
            faction = FactionDefinition.parseId(raw);
        } catch (RuntimeException malformed) {
            return Identity.NONE;
        }
        // Key presence alone sets the authored flag, even when the value fails to parse and the
        // posture falls back to NONE.
        boolean behaviorAuthored = action.has("faction_behavior");
        FactionBehavior behavior;
        try {
            behavior = FactionBehavior.parse(action.get("faction_behavior"));
        } catch (RuntimeException malformed) {
            // An invalid posture must not make a well-formed identity on the same line
            // vanish. Postureless is the safe floor.
            behavior = FactionBehavior.NONE;
        }
        return new Identity(faction, behavior, behaviorAuthored);
    }
}
