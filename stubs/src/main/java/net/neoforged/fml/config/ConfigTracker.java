// Stand-in for FML's ConfigTracker: the loader side that creates, reads, corrects and loads mod config files.
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.loading.toml.Toml;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);

    private final List<ModConfig> configs = new ArrayList<>();

    private ConfigTracker() {
    }

    public synchronized void trackConfig(ModConfig config) {
        for (ModConfig other : configs) {
            if (other.getFileName().equals(config.getFileName())) {
                throw new IllegalStateException("Config file " + config.getFileName() + " of mod " + config.getModId()
                        + " is already registered by mod " + other.getModId());
            }
        }
        configs.add(config);
    }

    /** Loads every tracked config of this type from the directory, creating or correcting its file as needed. */
    public synchronized void loadConfigs(ModConfig.Type type, Path directory) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                load(config, directory.resolve(config.getFileName()).toAbsolutePath());
            }
        }
    }

    public synchronized void unloadConfigs(ModConfig.Type type) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                // Unloads the spec without posting a ModConfigEvent.Unloading to the mod, which
                // NeoForge's tracker posts.
                config.getSpec().unload();
                LOGGER.debug("Unloaded config {}", config.getFileName());
            }
        }
    }

    private static void load(ModConfig config, Path file) {
        IConfigSpec spec = config.getSpec();
        try {
            Files.createDirectories(file.getParent());
            boolean exists = Files.exists(file);
            Map<String, Object> data = exists ? Toml.parse(Files.readString(file)) : new LinkedHashMap<>();
            List<String> fixes = spec.correct(data);
            if (!exists) {
                Files.writeString(file, spec.write(data));
                LOGGER.info("Created config {} with default values", file);
            } else if (!fixes.isEmpty()) {
                for (String fix : fixes) {
                    LOGGER.warn("Corrected {} in {}", fix, config.getFileName());
                }
                Files.writeString(file, spec.write(data));
            }
            // Hands the values to the spec without posting a ModConfigEvent.Loading to the mod, as
            // NeoForge's tracker does once a config has loaded.
            spec.load(data);
            LOGGER.info("Loaded config {}", config.getFileName());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed loading config file " + file, e);
        } catch (IllegalArgumentException e) {
            throw new IllegalStateException("Failed loading config file " + file + ": " + e.getMessage(), e);
        }
    }
}
