// Stand-in for Minecraft's Registry: ids to values, with holders and tags.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    default T get(ResourceKey<T> key) {
        return get(key.location());
    }

    ResourceLocation getKey(T value);

    default Optional<ResourceKey<T>> getResourceKey(T value) {
        ResourceLocation id = getKey(value);
        return id == null ? Optional.empty() : Optional.of(ResourceKey.create(key(), id));
    }

    boolean containsKey(ResourceLocation id);

    default Optional<T> getOptional(ResourceLocation id) {
        return containsKey(id) ? Optional.ofNullable(get(id)) : Optional.empty();
    }

    Optional<Holder.Reference<T>> getHolder(ResourceLocation id);

    default Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key) {
        return getHolder(key.location());
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    Holder<T> wrapAsHolder(T value);

    Optional<HolderSet.Named<T>> getTag(TagKey<T> tag);

    Set<ResourceLocation> keySet();

    Stream<T> stream();

    Stream<Holder.Reference<T>> holders();

    default HolderLookup.RegistryLookup<T> asLookup() {
        Registry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
                return registry.getHolder(key);
            }

            @Override
            public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
                return registry.getTag(tag);
            }
        };
    }

    /**
     * Works only when the registry is a MappedRegistry and passes no registration info, where
     * Minecraft casts to WritableRegistry and registers with built-in registration info.
     */
    static <T, V extends T> V register(Registry<T> registry, ResourceLocation id, V value) {
        ((MappedRegistry<T>) registry).register(ResourceKey.create(registry.key(), id), value);
        return value;
    }

    static <T, V extends T> V register(Registry<T> registry, String id, V value) {
        return register(registry, ResourceLocation.parse(id), value);
    }
}
