package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** The ambush definitions of the loaded datapacks, from {@code data/<namespace>/ambushes/*.json}. */
final class AmbushRegistry extends SimpleJsonResourceReloadListener {
    static final String FOLDER = "ambushes";
    /**
     * The whole map is swapped on each reload and never mutated. Readers on other threads see
     * either the old map or the new one.
     */
    private volatile Map<String, AmbushDefinition> definitions = Map.of();

    AmbushRegistry() {
        // Gson here only turns the files into JsonElements; the folder is relative to each
        // namespace's data directory.
        super(new Gson(), FOLDER);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager, ProfilerFiller profiler) {
        // A TreeMap keeps all() in id order.
        Map<String, AmbushDefinition> loaded = new TreeMap<>();
        int skipped = 0;
        int rejected = 0;
        // The copy is sorted by id, so the load order and the log lines are the same from run to
        // run.
        for (Map.Entry<ResourceLocation, JsonElement> entry : new TreeMap<>(resources).entrySet()) {
            ResourceLocation id = entry.getKey();
            String file = "data/" + id.getNamespace() + "/" + FOLDER + "/" + id.getPath() + ".json";
            try {
                // getAsJsonObject throws when a file's top level is not an object, and that file
                // is counted as rejected below.
                List<String> missing = AmbushCompatibility.missingRequirements(entry.getValue().getAsJsonObject());
                if (!missing.isEmpty()) {
                    Ambush.LOGGER.warn("Skipped ambush definition file={} id={}: missing required mods {}", file, id, missing);
                    skipped++;
                    continue;
                }
                // The key is the full "namespace:path" string that find() and the commands use.
                loaded.put(id.toString(), AmbushDefinition.read(id.toString(), entry.getValue().getAsJsonObject()));
            } catch (RuntimeException invalid) {
                Ambush.LOGGER.error("Rejected ambush definition file={} id={} reason={}", file, id, invalid.getMessage());
                rejected++;
            }
        }
        // A reload where every file fails leaves an empty registry, not the previous definitions.
        definitions = Collections.unmodifiableMap(loaded);
        Ambush.LOGGER.info("Loaded {} ambush definitions ({} rejected, {} skipped for missing mods)", loaded.size(), rejected, skipped);
    }

    Collection<AmbushDefinition> all() {
        return definitions.values();
    }

    AmbushDefinition find(String id) {
        // A null id gives null instead of throwing from the map.
        return id == null ? null : definitions.get(id);
    }
}
