// Stand-in for Minecraft's DimensionDataStorage: loads saved data from <world>/data/<name>.dat and saves what is dirty.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path directory;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path directory, HolderLookup.Provider registries) {
        this.directory = directory;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            Path file = directory.resolve(name + ".dat");
            if (Files.isRegularFile(file)) {
                try {
                    // The factory's fix type is ignored and no data upgrade runs; a read error
                    // throws here, while Minecraft logs it and starts with a new object.
                    data = factory.deserializer().apply(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompound("data"), registries);
                } catch (IOException e) {
                    throw new UncheckedIOException("Cannot read saved data " + file, e);
                }
            } else {
                data = factory.constructor().get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            // No DataVersion is written beside data, unlike Minecraft.
            root.put("data", entry.getValue().save(new CompoundTag(), registries));
            try {
                Files.createDirectories(directory);
                NbtIo.writeCompressed(root, directory.resolve(entry.getKey() + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot save " + entry.getKey(), e);
            }
            entry.getValue().setDirty(false);
        }
    }
}
