// Stand-in for Minecraft's ResourceManager: the data files of the loaded packs, later packs overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter);
}
