// Stand-in for NeoForge's ModList: which mods are loaded.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public Iterable<ModContainer> getMods() {
        return mods.values();
    }

    /** The loader's part: records a mod as loaded. */
    public void add(ModContainer container) {
        mods.put(container.getModId(), container);
    }
}
