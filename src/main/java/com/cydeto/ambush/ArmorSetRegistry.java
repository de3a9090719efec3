/*
 * Loads armor-set JSON files from the datapack folder on each reload and keeps the ones
 * MobEquipment.validateSet accepts, keyed by resource id. A root that is not an object, or a set
 * that fails validation, is logged and skipped. Accepted sets replace the previous contents
 * wholesale. Callers then look sets up or test for them by id.
 */
package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

final class ArmorSetRegistry extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    static final String FOLDER = "ambush_armor_sets";

    private final Map<ResourceLocation, JsonObject> sets = new ConcurrentHashMap<>();

    ArmorSetRegistry() {
        super(GSON, FOLDER);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager manager, ProfilerFiller profiler) {
        // Accepted sets are staged here so the live map is untouched until every entry has been
        // checked.
        Map<ResourceLocation, JsonObject> refreshed = new HashMap<>();
        int rejected = 0;
        for (Map.Entry<ResourceLocation, JsonElement> entry : map.entrySet()) {
            ResourceLocation id = entry.getKey();
            // Built only for log messages; id ambush:knight gives
            // data/ambush/ambush_armor_sets/knight.json.
            String file = "data/" + id.getNamespace() + "/" + FOLDER + "/" + id.getPath() + ".json";
            if (!entry.getValue().isJsonObject()) {
                Ambush.LOGGER.error("Rejected ambush armor set file={} id={} reason=root must be an object", file, id);
                rejected++;
                continue;
            }
            JsonObject set = entry.getValue().getAsJsonObject();
            try {
                // Rejection is signalled by a thrown RuntimeException, whose message becomes the
                // logged reason.
                MobEquipment.validateSet(set, id.toString());
            } catch (RuntimeException invalid) {
                Ambush.LOGGER.error("Rejected ambush armor set file={} id={} reason={}", file, id, invalid.getMessage());
                rejected++;
                continue;
            }
            refreshed.put(id, set);
        }
        // Clearing before adding drops sets that were removed from datapacks since the last
        // reload.
        sets.clear();
        sets.putAll(refreshed);
        Ambush.LOGGER.info("Loaded {} Ambush armor sets from datapack reload ({} rejected)", refreshed.size(), rejected);
    }

    /**
     * Returns null for a null id and for any id that was absent or rejected.
     */
    JsonObject set(ResourceLocation id) {
        return id == null ? null : sets.get(id);
    }

    boolean declared(ResourceLocation id) {
        return id != null && sets.containsKey(id);
    }

    int size() {
        return sets.size();
    }
}
