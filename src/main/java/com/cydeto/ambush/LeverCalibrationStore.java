/*
 * Looks up one template's calibration by reading a JSON object whose top-level keys are template
 * ids and whose values hold a config hash, a weights array, an average and a measured count. load
 * tries the config-directory file first and then the classpath resource, and accepts an entry only
 * if its stored hash equals the requested one and it has at least one weight. save reads the
 * config file, replaces one template's entry and writes the whole object back pretty-printed. Read
 * failures are absorbed and return null, so callers treat them as "needs calibration".
 */
package com.cydeto.ambush;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

// Per-template lever calibration, keyed to a config hash so a changed config
// is recalibrated. Live edits land in config/ambush/lever_calibration.json and
// take precedence over the bundled read-only data file.
final class LeverCalibrationStore {
    /**
     * Resolved once when the class is first used, from the loader's config directory.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("ambush").resolve("lever_calibration.json");
    private static final String BUNDLED = "/data/ambush/lever_calibration.json";

    /**
     * measured always lies between 0 and weights.size(), because both read and save clamp it.
     */
    record Calibration(String configHash, List<Double> weights, double average, int measured) {
    }

    /**
     * A live entry with a stale hash returns null, so the bundled entry is consulted next and is
     * used if its hash matches.
     */
    static Calibration load(String templateId, String configHash) {
        Calibration live = readFrom(readConfigFile(), templateId, configHash);
        return live != null ? live : readFrom(readBundled(), templateId, configHash);
    }

    /**
     * Any exception, such as an entry that is not an object or a missing weights array, is logged
     * and treated as no entry.
     */
    private static Calibration readFrom(JsonObject root, String templateId, String configHash) {
        try {
            if (root == null || !root.has(templateId)) {
                return null;
            }
            JsonObject stored = root.getAsJsonObject(templateId);
            String storedHash = stored.has("configHash") ? stored.get("configHash").getAsString() : "";
            if (!configHash.equals(storedHash)) {
                return null;
            }
            List<Double> weights = new ArrayList<>();
            for (JsonElement raw : stored.getAsJsonArray("weights")) {
                weights.add(raw.getAsDouble());
            }
            if (weights.isEmpty()) {
                return null;
            }
            // A missing average defaults to 1.0 and a missing measured count to the number of
            // weights.
            double average = stored.has("average") ? stored.get("average").getAsDouble() : 1.0D;
            int measured = stored.has("measured") ? stored.get("measured").getAsInt() : weights.size();
            // Clamp example: with 5 weights, a stored measured of 9 becomes 5 and -2 becomes 0.
            return new Calibration(storedHash, weights, average, Math.max(0, Math.min(weights.size(), measured)));
        } catch (Exception failure) {
            Ambush.LOGGER.warn("Lever calibration entry unreadable, will recalibrate: {}", failure.getMessage());
            return null;
        }
    }

    /**
     * A missing file returns null quietly; only a file that exists but fails to read or parse is
     * logged.
     */
    private static JsonObject readConfigFile() {
        try {
            if (!Files.exists(FILE)) {
                return null;
            }
            return JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
        } catch (Exception failure) {
            Ambush.LOGGER.warn("Lever calibration file unreadable, falling back to bundled: {}", failure.getMessage());
            return null;
        }
    }

    /**
     * Every failure here, including a missing resource, returns null without logging.
     */
    private static JsonObject readBundled() {
        try (InputStream stream = LeverCalibrationStore.class.getResourceAsStream(BUNDLED)) {
            if (stream == null) {
                return null;
            }
            return JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception failure) {
            return null;
        }
    }

    /**
     * Other templates' entries are preserved by reading the existing file first, but if that file
     * cannot be parsed it is replaced by an object holding only this entry.
     */
    static void save(String templateId, String configHash, List<Double> weights, double average, int measured) {
        try {
            Files.createDirectories(FILE.getParent());
            JsonObject root = new JsonObject();
            if (Files.exists(FILE)) {
                try {
                    root = JsonParser.parseString(Files.readString(FILE)).getAsJsonObject();
                } catch (Exception ignored) {
                    root = new JsonObject();
                }
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("configHash", configHash);
            JsonArray weightsArray = new JsonArray();
            for (double weight : weights) {
                weightsArray.add(weight);
            }
            entry.add("weights", weightsArray);
            entry.addProperty("average", average);
            // Uses the same clamp as readFrom, so a saved entry reads back with the same measured
            // value.
            entry.addProperty("measured", Math.max(0, Math.min(weights.size(), measured)));
            root.add(templateId, entry);
            Files.writeString(FILE, new GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (IOException failure) {
            Ambush.LOGGER.warn("Failed to persist lever calibration for {}: {}", templateId, failure.getMessage());
        }
    }

    private LeverCalibrationStore() {
    }
}
