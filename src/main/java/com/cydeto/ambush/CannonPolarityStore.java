/*
 * Keeps a calibrated pitch polarity boolean per template and axis in a JSON file under the config
 * directory. The file has the shape {templateId: {configHash, axes: {axisKey: boolean}}}. load
 * consults the config file and then the bundled resource, and any absent, stale or unreadable
 * entry yields null, which callers treat as a signal to recalibrate. save performs a
 * read-modify-write of the whole config file.
 */
package com.cydeto.ambush;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistent calibrated pitch polarity per {@code (templateId, axis)}.
 *
 * <p>Entries are keyed by a {@code configHash}; when the stored hash differs the entry is
 * treated as stale and ignored. The config-directory file is consulted first, then the
 * bundled resource.
 */
final class CannonPolarityStore {
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("ambush").resolve("cannon_polarity.json");
    private static final String BUNDLED = "/data/ambush/cannon_polarity.json";

    private CannonPolarityStore() {}

    /** Returns the persisted polarity, or {@code null} (recalibrate) when absent or stale. */
    static Boolean load(String templateId, String axisKey, String configHash) {
        // Only a null result falls through. So a stale or missing config-file entry still lets a
        // bundled entry with a matching hash be used.
        Boolean runtime = readFrom(readConfigFile(), templateId, axisKey, configHash);
        if (runtime != null) return runtime;
        return readFrom(readBundled(), templateId, axisKey, configHash);
    }

    private static Boolean readFrom(JsonObject root, String templateId, String axisKey, String configHash) {
        try {
            // Returns null both when a source is missing and when the template has no entry.
            if (root == null || !root.has(templateId)) return null;
            JsonObject entry = root.getAsJsonObject(templateId);
            // A missing stored hash becomes an empty string, so it only matches a caller passing
            // an empty hash.
            String stored = entry.has("configHash") ? entry.get("configHash").getAsString() : "";
            if (!configHash.equals(stored)) return null; // stale entry
            if (!entry.has("axes") || !entry.get("axes").isJsonObject()) return null;
            JsonObject axes = entry.getAsJsonObject("axes");
            if (!axes.has(axisKey)) return null;
            return axes.get(axisKey).getAsBoolean();
        } catch (Exception exception) {
            Ambush.LOGGER.warn("Cannon polarity entry unreadable, will recalibrate: {}", exception.getMessage());
            return null;
        }
    }

    private static JsonObject readConfigFile() {
        try {
            if (!Files.exists(FILE)) return null;
            return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        } catch (Exception exception) {
            // On an unreadable file, returning null lets load fall back to the bundled data.
            Ambush.LOGGER.warn("Cannon polarity file unreadable, falling back to bundled: {}", exception.getMessage());
            return null;
        }
    }

    private static JsonObject readBundled() {
        try (InputStream input = CannonPolarityStore.class.getResourceAsStream(BUNDLED)) {
            if (input == null) return null;
            return JsonParser.parseString(new String(input.readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception exception) {
            // Bundled resource failures are swallowed silently and also mean recalibrate.
            return null;
        }
    }

    /** Persists a newly calibrated polarity for one pitch axis. */
    static void save(String templateId, String axisKey, String configHash, boolean positive) {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();
            if (Files.exists(FILE)) {
                try {
                    root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                } catch (Exception ignored) { root = new JsonObject(); }
            }
            JsonObject entry = root.has(templateId) && root.get(templateId).isJsonObject()
                    ? root.getAsJsonObject(templateId) : new JsonObject();
            String existing = entry.has("configHash") ? entry.get("configHash").getAsString() : "";
            // On a hash change the old entry and all its other axes are dropped, and a new entry
            // with the current hash starts empty.
            if (!configHash.equals(existing)) {
                entry = new JsonObject();   // hash changed: start a fresh entry
                entry.addProperty("configHash", configHash);
            }
            JsonObject axes = entry.has("axes") && entry.get("axes").isJsonObject()
                    ? entry.getAsJsonObject("axes") : new JsonObject();
            axes.addProperty(axisKey, positive);
            entry.add("axes", axes);
            root.add(templateId, entry);
            // The entire root is rewritten, pretty-printed, and other templates' entries are
            // preserved when the file parsed.
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException exception) {
            Ambush.LOGGER.warn("Failed to persist cannon polarity for {} {}: {}",
                    templateId, axisKey, exception.getMessage());
        }
    }
}
