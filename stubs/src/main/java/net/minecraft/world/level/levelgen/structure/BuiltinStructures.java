// Stand-in for Minecraft's BuiltinStructures: the vanilla structure ids, in a registry of their own.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltinStructures {
    private static final List<String> IDS = List.of("village_plains", "village_desert", "village_savanna", "village_snowy", "village_taiga",
            "pillager_outpost", "mansion", "desert_pyramid", "jungle_pyramid", "swamp_hut", "igloo", "ruined_portal", "shipwreck", "ocean_ruin_cold",
            "ocean_ruin_warm", "monument", "stronghold", "mineshaft", "fortress", "bastion_remnant", "end_city", "ancient_city", "trail_ruins",
            "trial_chambers");

    private BuiltinStructures() {
    }

    /**
     * Minecraft's BuiltinStructures holds only resource keys; this builds a new registry of empty
     * Structure objects on each call.
     */
    public static MappedRegistry<Structure> registry() {
        MappedRegistry<Structure> registry = new MappedRegistry<>(Registries.STRUCTURE);
        for (String id : IDS) registry.register(ResourceKey.create(Registries.STRUCTURE, ResourceLocation.withDefaultNamespace(id)), new Structure());
        return registry;
    }
}
