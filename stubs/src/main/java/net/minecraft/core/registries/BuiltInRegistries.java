// Stand-in for Minecraft's BuiltInRegistries: the static registries, filled by the vanilla classes and the mods.
package net.minecraft.core.registries;

import java.util.List;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    public static final DefaultedRegistry<Block> BLOCK = new DefaultedRegistry<>("minecraft:air", Registries.BLOCK);
    public static final DefaultedRegistry<Item> ITEM = new DefaultedRegistry<>("minecraft:air", Registries.ITEM);
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = new DefaultedRegistry<>("minecraft:pig", Registries.ENTITY_TYPE);
    public static final DefaultedRegistry<Fluid> FLUID = new DefaultedRegistry<>("minecraft:empty", Registries.FLUID);
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new MappedRegistry<>(Registries.PARTICLE_TYPE);
    public static final Registry<MobEffect> MOB_EFFECT = new MappedRegistry<>(Registries.MOB_EFFECT);
    public static final Registry<Potion> POTION = new MappedRegistry<>(Registries.POTION);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new MappedRegistry<>(Registries.DATA_COMPONENT_TYPE);
    /**
     * Exists only in this stub; Minecraft keeps its built-in registries in a registry of
     * registries instead of a plain list.
     */
    public static final List<Registry<?>> ALL = List.of(BLOCK, ITEM, ENTITY_TYPE, FLUID, SOUND_EVENT, PARTICLE_TYPE, MOB_EFFECT, POTION, DATA_COMPONENT_TYPE);

    private BuiltInRegistries() {
    }
}
