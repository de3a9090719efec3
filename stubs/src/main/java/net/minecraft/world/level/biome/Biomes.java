// Stand-in for Minecraft's Biomes: the vanilla biome ids, in a registry of their own.
package net.minecraft.world.level.biome;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    /**
     * Holds only some vanilla biome ids, so keys for the others, which Minecraft registers, are
     * missing from the registry built here.
     */
    private static final List<String> IDS = List.of("plains", "forest", "birch_forest", "dark_forest", "taiga", "snowy_plains", "desert", "savanna",
            "jungle", "swamp", "badlands", "ocean", "deep_ocean", "river", "beach", "windswept_hills", "meadow", "cherry_grove", "mushroom_fields",
            "deep_dark", "lush_caves", "dripstone_caves", "nether_wastes", "soul_sand_valley", "crimson_forest", "warped_forest", "basalt_deltas",
            "the_end", "end_highlands", "small_end_islands", "the_void");
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    private Biomes() {
    }

    private static ResourceKey<Biome> key(String id) {
        return ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id));
    }

    public static MappedRegistry<Biome> registry() {
        MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
        for (String id : IDS) registry.register(key(id), new Biome());
        return registry;
    }
}
