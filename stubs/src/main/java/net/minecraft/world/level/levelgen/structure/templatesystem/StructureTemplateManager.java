// Stand-in for Minecraft's StructureTemplateManager: reads data/<namespace>/structure/<path>.nbt from the data packs.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class StructureTemplateManager {
    private final ResourceManager resources;

    public StructureTemplateManager(ResourceManager resources) {
        this.resources = resources;
    }

    /**
     * Each call reads the file again; Minecraft caches loaded templates and first checks the
     * world's generated structures.
     */
    public Optional<StructureTemplate> get(ResourceLocation id) {
        Optional<Resource> resource = resources.getResource(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt"));
        if (resource.isEmpty()) return Optional.empty();
        try (InputStream in = resource.get().open()) {
            StructureTemplate template = new StructureTemplate();
            template.load(BuiltInRegistries.BLOCK.asLookup(), NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }
}
