/*
 * Loads ship action profiles from JSON under ambush_ship_profiles and resolves extends chains into
 * one cached action object per id. reload clears both maps, decodes every file into RAW, then
 * resolves each id. Every decode and resolve error is gathered and thrown together, so a single
 * bad file fails the whole reload. loadBundledIfPresent fills gaps from the class path one id at a
 * time, pulling in parents first. Resolution walks parents recursively, with a stack that catches
 * cycles and a depth cap, and callers always receive deep copies so the cache cannot be edited
 * from outside.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Data-pack registry of ship action profiles.
 *
 * <p>Overlay chains are resolved by deep merge onto their parent and the final action is cached.
 * Profiles that resolve to no type or to a {@code profile} action are rejected.</p>
 */
final class ShipActionProfileRegistry {
    /**
     * Profile ids are file paths relative to this folder, without the .json suffix.
     */
    static final String DIRECTORY = "ambush_ship_profiles";
    /**
     * The requested profile starts at depth 0, so a chain of up to eight uncached profiles
     * resolves; a ninth throws unless it is already cached.
     */
    static final int MAX_REFERENCE_DEPTH = 8;

    /**
     * Decoded but not yet merged profiles, in load order.
     */
    private static final Map<ResourceLocation, ShipActionProfile> RAW = new LinkedHashMap<>();
    /**
     * Merged actions, written only after validation succeeds; contains and getResolved read only
     * this map.
     */
    private static final Map<ResourceLocation, JsonObject> RESOLVED = new LinkedHashMap<>();

    private ShipActionProfileRegistry() {
    }

    static void clear() {
        RAW.clear();
        RESOLVED.clear();
    }

    static void reload(ResourceManager resourceManager) {
        clear();
        Map<ResourceLocation, Resource> resources = resourceManager.listResources(
                DIRECTORY, candidate -> candidate.getPath().endsWith(".json"));
        List<String> errors = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Resource> entry : resources.entrySet()) {
            ResourceLocation resourceId = entry.getKey();
            ResourceLocation profileId = profileIdFromResource(resourceId);
            try (var reader = entry.getValue().openAsReader()) {
                JsonElement parsed = JsonParser.parseReader(reader);
                if (!parsed.isJsonObject()) {
                    errors.add(profileId + ": root must be a JSON object");
                    continue;
                }
                ShipActionProfile profile = decode(profileId, parsed.getAsJsonObject());
                // The first profile decoded for an id is kept; a second one is only reported as an
                // error.
                ShipActionProfile old = RAW.putIfAbsent(profileId, profile);
                if (old != null) errors.add("Duplicate ship action profile " + profileId);
            } catch (IOException | RuntimeException ex) {
                // Read, parse and validation failures all become error lines, and the loop goes on
                // so every file is checked.
                errors.add(profileId + ": " + ex.getMessage());
            }
        }
        // Ids already resolved as parents of earlier ones come straight from the cache.
        for (ResourceLocation id : List.copyOf(RAW.keySet())) {
            try {
                resolve(id);
            } catch (RuntimeException ex) {
                errors.add(id + ": " + ex.getMessage());
            }
        }
        // The combined message lists each error on its own line.
        if (!errors.isEmpty()) {
            throw new IllegalStateException("AMBUSH ship profile reload failed:\n - "
                    + String.join("\n - ", errors));
        }
        Ambush.LOGGER.info("Loaded {} AMBUSH ship action profiles", RESOLVED.size());
    }

    static boolean contains(ResourceLocation id) {
        return RESOLVED.containsKey(id);
    }

    static JsonObject getResolved(ResourceLocation id) {
        JsonObject value = RESOLVED.get(id);
        // An unknown id gives null; a known one gives a deep copy that callers may edit freely.
        return value == null ? null : value.deepCopy();
    }

    static JsonObject requireResolved(ResourceLocation id) {
        JsonObject resolved = getResolved(id);
        if (resolved == null) {
            throw new IllegalArgumentException("Unknown AMBUSH ship profile " + id);
        }
        return resolved;
    }

    /**
     * Loads a profile, and any profiles it extends, from the mod's bundled resources when the
     * data pack has not provided it. Only the profile's own resource path is looked up.
     */
    static void loadBundledIfPresent(ResourceLocation id) {
        // A decoded but unresolved id is only resolved, with no class-path lookup.
        if (RESOLVED.containsKey(id)) return;
        if (RAW.containsKey(id)) {
            resolve(id);
            return;
        }
        // For example, id ambush:foo maps to data/ambush/ambush_ship_profiles/foo.json on the
        // class path.
        String resourcePath = "data/" + id.getNamespace() + "/" + DIRECTORY
                + "/" + id.getPath() + ".json";
        try (InputStream input = ShipActionProfileRegistry.class.getClassLoader()
                .getResourceAsStream(resourcePath)) {
            // A missing resource is not an error; the id simply stays unknown.
            if (input == null) return;
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                throw new IllegalArgumentException("root must be a JSON object");
            }
            ShipActionProfile profile = decode(id, parsed.getAsJsonObject());
            RAW.putIfAbsent(id, profile);
            // The parent is loaded first so resolve can find it in RAW; a parent found nowhere
            // makes resolve throw.
            if (profile.extendsAnotherProfile()) loadBundledIfPresent(profile.extendsProfile());
            resolve(id);
        } catch (IOException | RuntimeException ex) {
            // Decode and resolve failures alike are rethrown here with the bundled id in the
            // message.
            throw new IllegalStateException("Bundled AMBUSH ship profile " + id + " failed to load: "
                    + ex.getMessage(), ex);
        }
    }

    private static ShipActionProfile decode(ResourceLocation id, JsonObject json) {
        // A missing schema_version counts as 1; any other value is rejected by the record
        // constructor.
        int schemaVersion = json.has("schema_version") ? json.get("schema_version").getAsInt() : 1;
        ResourceLocation extendsProfile = null;
        if (json.has("extends")) {
            // tryParse yields null for a malformed id, which becomes an error here.
            ResourceLocation parsed = ResourceLocation.tryParse(json.get("extends").getAsString());
            if (parsed == null) {
                throw new IllegalArgumentException(
                        "Invalid parent ship profile id " + json.get("extends").getAsString());
            }
            extendsProfile = parsed;
        }
        // Deep copies keep the profile from sharing objects with the parsed tree.
        JsonObject action = json.has("action") ? json.getAsJsonObject("action").deepCopy() : null;
        JsonObject overrides = json.has("overrides")
                ? json.getAsJsonObject("overrides").deepCopy() : null;
        return new ShipActionProfile(id, schemaVersion, extendsProfile, action, overrides);
    }

    private static JsonObject resolve(ResourceLocation id) {
        JsonObject cached = RESOLVED.get(id);
        if (cached != null) return cached.deepCopy();
        // Each top-level resolution starts with an empty stack at depth 0.
        return resolveRecursive(id, new ArrayDeque<>(), 0).deepCopy();
    }

    private static JsonObject resolveRecursive(ResourceLocation id, Deque<ResourceLocation> stack, int depth) {
        JsonObject cached = RESOLVED.get(id);
        // A cached parent ends the walk early, so the depth and cycle checks cover only uncached
        // links.
        if (cached != null) return cached.deepCopy();
        if (depth >= MAX_REFERENCE_DEPTH) {
            throw new IllegalStateException("Ship profile reference depth exceeds " + MAX_REFERENCE_DEPTH
                    + ": " + formatChain(stack, id));
        }
        // A hit means the chain returned to a profile still being resolved, as in a extends b
        // extends a.
        if (stack.contains(id)) {
            throw new IllegalStateException("Ship profile reference cycle: " + formatChain(stack, id));
        }
        ShipActionProfile profile = RAW.get(id);
        if (profile == null) {
            throw new IllegalStateException("Missing referenced ship profile " + id
                    + " chain=" + formatChain(stack, id));
        }
        // The id stays on the stack only while its parents resolve, so the stack always holds just
        // the current chain.
        stack.addLast(id);
        JsonObject resolved;
        if (!profile.extendsAnotherProfile()) {
            resolved = profile.action().deepCopy();
        } else {
            JsonObject parent = resolveRecursive(profile.extendsProfile(), stack, depth + 1);
            // The child's overrides are merged onto its parent's resolved copy.
            resolved = JsonDeepMerge.merge(parent, profile.overrides());
        }
        stack.removeLast();
        // These checks run on the merged result, so a child may inherit its type from its parent.
        if (!resolved.has("type")) {
            throw new IllegalStateException("Resolved ship profile " + id + " has no action type");
        }
        String type = resolved.get("type").getAsString();
        if ("profile".equals(type)) {
            throw new IllegalStateException("Resolved ship profile " + id
                    + " may not resolve to another type:'profile' action");
        }
        // Only a valid result is cached, and the cache holds a separate copy from the returned
        // object.
        RESOLVED.put(id, resolved.deepCopy());
        return resolved;
    }

    private static ResourceLocation profileIdFromResource(ResourceLocation resourceId) {
        String prefix = DIRECTORY + "/";
        String path = resourceId.getPath();
        // For example, ambush:ambush_ship_profiles/raider/base.json becomes ambush:raider/base.
        if (!path.startsWith(prefix) || !path.endsWith(".json")) {
            throw new IllegalArgumentException("Invalid ship profile resource " + resourceId);
        }
        return ResourceLocation.fromNamespaceAndPath(resourceId.getNamespace(),
                path.substring(prefix.length(), path.length() - ".json".length()));
    }

    /**
     * Joins the stack and the failing id with arrows, such as a -> b -> a for a cycle.
     */
    private static String formatChain(Deque<ResourceLocation> stack, ResourceLocation end) {
        List<String> values = new ArrayList<>();
        for (ResourceLocation item : stack) values.add(item.toString());
        values.add(end.toString());
        return String.join(" -> ", values);
    }
}
