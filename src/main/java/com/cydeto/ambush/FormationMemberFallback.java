/*
 * Resolves and validates formation member JSON. A member may carry required_mods together with a
 * fallback member to use when those mods are absent, nested up to MAX_DEPTH levels. select walks
 * the fallback chain to the first member whose required mods are all loaded, collects the missing
 * mod ids along the way, and returns the chosen member without its fallback fields. validateShape
 * enforces the authoring rules recursively. merge builds a member's final object by copying its
 * parent, dropping inherited sections unless requested, and overlaying the member's own fields.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** Validates and resolves optional per-member compatibility fallbacks. */
final class FormationMemberFallback {
    /**
     * missingMods lists each absent mod once, in the order the chain revealed them.
     */
    record Selection(
            JsonObject member,
            boolean fallbackUsed,
            List<String> missingMods) {
    }

    static final int MAX_DEPTH = 8;

    static Selection select(final JsonObject member, final Predicate<String> modLoaded) {
        return select(member, modLoaded, 0, new ArrayList<>());
    }

    private static Selection select(
            final JsonObject member,
            final Predicate<String> modLoaded,
            final int depth,
            final List<String> missing) {
        // Past the depth limit the current member is returned, flagged as a fallback.
        if (depth > MAX_DEPTH) {
            return new Selection(stripped(member), true, List.copyOf(missing));
        }
        final var required = EntityTypeSelection.requiredMods(member);
        final var absent = required.stream()
                .filter(mod -> !modLoaded.test(mod))
                .toList();
        // For example, a member requiring an unloaded mod a whose fallback requires nothing yields
        // the stripped fallback, true and [a].
        if (absent.isEmpty()) {
            return new Selection(stripped(member), !missing.isEmpty(), List.copyOf(missing));
        }
        absent.forEach(mod -> {
            if (!missing.contains(mod)) {
                missing.add(mod);
            }
        });
        if (member.has("fallback") && member.get("fallback").isJsonObject()) {
            return select(member.getAsJsonObject("fallback"), modLoaded, depth + 1, missing);
        }
        // With no usable fallback, this member itself is returned with fallbackUsed false and its
        // mods still listed as missing.
        return new Selection(stripped(member), false, List.copyOf(missing));
    }

    /**
     * Throws JsonParseException on the first broken rule; the path grows by .fallback per level so
     * the message points at the nested member.
     */
    static void validateShape(final JsonObject member, final String path, final int depth) {
        if (depth > MAX_DEPTH) {
            throw new JsonParseException(path + " fallback nesting exceeds " + MAX_DEPTH);
        }
        final var hasRequired = member.has("required_mods");
        final var hasFallback = member.has("fallback");
        // One field without the other is rejected, so a member has both or neither.
        if (hasRequired != hasFallback) {
            throw new JsonParseException(
                    path + " must author required_mods and fallback together");
        }
        if (!hasRequired) {
            return;
        }
        EntityTypeSelection.validateRequiredMods(
                member.get("required_mods"),
                path + ".required_mods");
        if (!member.get("fallback").isJsonObject()
                || member.getAsJsonObject("fallback").isEmpty()) {
            throw new JsonParseException(path + ".fallback must be a non-empty member object");
        }
        validateShape(
                member.getAsJsonObject("fallback"),
                path + ".fallback",
                depth + 1);
    }

    /**
     * Works on a deep copy, so the caller's member keeps its required_mods and fallback.
     */
    static JsonObject stripped(final JsonObject member) {
        final var clean = member.deepCopy();
        clean.remove("required_mods");
        clean.remove("fallback");
        return clean;
    }

    /** Overlays a member on its parent; entities, events and loot are inherited only on request. */
    static JsonObject merge(final JsonObject parent, final JsonObject member) {
        final var merged = parent.deepCopy();
        merged.remove("members");
        // A missing or unrecognised member type becomes sable_structure; only the three listed
        // types are kept.
        final var memberType = member.has("type")
                ? member.get("type").getAsString()
                : "sable_structure";
        merged.addProperty(
                "type",
                Set.of("sable_structure", "sable_boat", "sable_car")
                        .contains(memberType)
                                ? memberType
                                : "sable_structure");
        merged.addProperty("_ambush_formation_member", true);
        // A member's inherit_parent overrides the parent's members_inherit_parent default, and
        // either one turns on all three inherit flags.
        final var inheritParent = bool(
                member,
                "inherit_parent",
                bool(parent, "members_inherit_parent", false));
        final var entities = inheritParent || bool(member, "inherit_entities", false);
        final var events = inheritParent || bool(member, "inherit_events", false);
        final var loot = inheritParent || bool(member, "inherit_loot", false);
        if (!entities) {
            merged.remove("entities");
        }
        if (!events) {
            merged.remove("sable_events");
        }
        if (!loot) {
            merged.remove("container_loot");
        }
        // Member fields overwrite the parent's; a JSON null removes the parent's key, e.g. speed:
        // null drops an inherited speed. inherit_ flags and type are skipped because they were
        // handled above.
        for (final var field : member.entrySet()) {
            final var key = field.getKey();
            if (key.startsWith("inherit_") || key.equals("type")) {
                continue;
            }
            final var value = field.getValue();
            if (value == null || value.isJsonNull()) {
                merged.remove(key);
            } else {
                merged.add(key, value.deepCopy());
            }
        }
        return merged;
    }

    private static boolean bool(
            final JsonObject object,
            final String key,
            final boolean fallback) {
        return object.has(key) ? object.get(key).getAsBoolean() : fallback;
    }

    private FormationMemberFallback() {
    }
}
