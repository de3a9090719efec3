/*
 * Loads invasion profiles from JSON resources in the ambush_invasions directory on each resource
 * reload. Each file is validated by InvasionProfile.read and stored under its resource id string.
 * A file that fails is logged and skipped without stopping the others.
 */
package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

final class InvasionRegistry extends SimpleJsonResourceReloadListener {
    private final Map<String, InvasionProfile> profiles = new TreeMap<>();

    InvasionRegistry() {
        super(new Gson(), "ambush_invasions");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> resources, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Clearing first drops profiles whose files are gone; during apply, get may see an empty
        // or partial map.
        profiles.clear();
        resources.forEach((id, raw) -> {
            try {
                profiles.put(id.toString(), InvasionProfile.read(raw.getAsJsonObject()));
            } catch (RuntimeException error) {
                Ambush.LOGGER.error("Rejected invasion profile {}: {}", id, error.getMessage());
            }
        });
        Ambush.LOGGER.info("Loaded {} invasion profiles", profiles.size());
    }

    /**
     * Returns null for an unknown or rejected id.
     */
    InvasionProfile get(String id) {
        return profiles.get(id);
    }

    /**
     * A read-only view in sorted id order that reflects later reloads.
     */
    Set<String> ids() {
        return Collections.unmodifiableSet(profiles.keySet());
    }
}
