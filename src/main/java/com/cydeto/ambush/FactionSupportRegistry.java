/*
 * Loads faction support definitions from every datapack JSON under the ambush_faction_support
 * folder on each resource reload, decoding each file with the definition codec. Files that fail
 * decoding are logged and kept, with their data path and error text, in a separate rejected map.
 * The files that decode replace the previous definitions as a whole set. Other code reads the
 * current state through lookup by faction id, the id set, the count and the rejected map.
 */
package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** Datapack-loaded faction support definitions, replaced on every reload. */
final class FactionSupportRegistry
        extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();
    static final String FOLDER = "ambush_faction_support";

    /**
     * Keyed by the file's resource location, which definition() treats as the faction id.
     */
    private final Map<ResourceLocation, FactionSupportDefinition> definitions =
            new ConcurrentHashMap<>();
    /**
     * Maps a rejected id string to its data path and the error message, separated by a newline.
     */
    private final Map<String, String> rejectedDefinitions = new ConcurrentHashMap<>();

    FactionSupportRegistry() {
        super(GSON, FOLDER);
    }

    @Override
    protected void apply(
            final Map<ResourceLocation, JsonElement> inputs,
            final ResourceManager manager,
            final ProfilerFiller profiler) {
        // Results go into local maps first, so the shared maps are touched only after every input
        // has been decoded.
        final Map<ResourceLocation, FactionSupportDefinition> refreshed =
                new HashMap<>();
        final Map<String, String> rejected = new LinkedHashMap<>();
        for (final var entry : inputs.entrySet()) {
            final var id = entry.getKey();
            // Rebuilds the datapack path for messages, e.g. id mymod:pirates gives
            // data/mymod/ambush_faction_support/pirates.json.
            final var file = "data/"
                    + id.getNamespace()
                    + "/"
                    + FOLDER
                    + "/"
                    + id.getPath()
                    + ".json";
            final var parsed = FactionSupportDefinition.CODEC.parse(JsonOps.INSTANCE, entry.getValue());
            final var definition = parsed.result();
            if (definition.isEmpty()) {
                // Uses the codec's error message, or a generic text if the failed result carries
                // none.
                final var reason = parsed.error().map(error -> error.message()).orElse("unknown faction support validation failure");
                rejected.put(id.toString(), file + "\n" + reason);
                Ambush.LOGGER.error(
                        "Rejected ambush faction support file={} id={} reason={}",
                        file,
                        id,
                        reason);
                continue;
            }
            refreshed.put(id, definition.get());
        }
        // Definitions from the previous reload that are absent now disappear here, including ones
        // whose file now fails to decode.
        definitions.clear();
        definitions.putAll(refreshed);
        rejectedDefinitions.clear();
        rejectedDefinitions.putAll(rejected);
        Ambush.LOGGER.info(
                "Loaded {} Ambush faction support definitions from datapack reload ({} rejected)",
                refreshed.size(),
                rejected.size());
    }

    Optional<FactionSupportDefinition> definition(
            final ResourceLocation faction) {
        return Optional.ofNullable(definitions.get(faction));
    }

    /**
     * Unmodifiable view of the live key set, so it follows later reloads instead of freezing the
     * current ids.
     */
    Set<ResourceLocation> factionIds() {
        return Collections.unmodifiableSet(definitions.keySet());
    }

    int size() {
        return definitions.size();
    }

    Map<String, String> rejected() {
        return Collections.unmodifiableMap(rejectedDefinitions);
    }
}
