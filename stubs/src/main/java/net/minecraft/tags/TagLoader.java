// Stand-in for Minecraft's TagLoader: reads data/<namespace>/tags/<registry>/**.json for each registry, with #tag references.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagLoader implements ResourceManagerReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("TagLoader");
    private final RegistryAccess registries;

    public TagLoader(RegistryAccess registries) {
        this.registries = registries;
    }

    @Override
    public void onResourceManagerReload(ResourceManager manager) {
        for (Registry<?> registry : registries.all()) load(manager, registry);
    }

    private <T> void load(ResourceManager manager, Registry<T> registry) {
        if (!(registry instanceof MappedRegistry<T> mapped)) return;
        String folder = "tags/" + registry.key().location().getPath();
        Map<ResourceLocation, List<String>> raw = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<String> values = json.has("replace") && json.get("replace").getAsBoolean() ? new ArrayList<>() : raw.getOrDefault(id, new ArrayList<>());
                for (JsonElement value : json.getAsJsonArray("values"))
                    values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
                raw.put(id, values);
            } catch (Exception e) {
                LOGGER.error("Couldn't read tag list {} from {}: {}", id, entry.getKey(), e.getMessage());
            }
        }
        Map<TagKey<T>, Collection<Holder<T>>> tags = new HashMap<>();
        for (ResourceLocation id : raw.keySet()) tags.put(TagKey.create(registry.key(), id), resolve(registry, raw, id, new LinkedHashSet<>()));
        mapped.bindTags(tags);
    }

    private static <T> Set<Holder<T>> resolve(Registry<T> registry, Map<ResourceLocation, List<String>> raw, ResourceLocation id, Set<ResourceLocation> visiting) {
        Set<Holder<T>> members = new LinkedHashSet<>();
        if (!visiting.add(id)) return members;
        for (String value : raw.getOrDefault(id, List.of())) {
            if (value.startsWith("#")) members.addAll(resolve(registry, raw, ResourceLocation.parse(value.substring(1)), visiting));
            else registry.getHolder(ResourceLocation.parse(value)).ifPresent(members::add);
        }
        return members;
    }
}
