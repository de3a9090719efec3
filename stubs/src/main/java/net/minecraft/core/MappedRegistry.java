// Stand-in for Minecraft's MappedRegistry: the in-memory registry behind every Registry here.
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new HashMap<>();
    private boolean frozen;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Keeps no numeric ids; duplicate keys and a frozen registry throw, as in Minecraft, whose
     * register also takes registration info that this stub has no parameter for.
     */
    public Holder.Reference<T> register(ResourceKey<T> id, T value) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + id + ")");
        if (byId.containsKey(id.location())) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry");
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byId.put(id.location(), holder);
        // A value registered twice silently replaces its earlier holder here, while Minecraft
        // reports a duplicate value.
        byValue.put(value, holder);
        return holder;
    }

    /**
     * Only sets the flag; Minecraft's freeze also fails when intrusive holders were created but
     * never registered.
     */
    public void freeze() {
        frozen = true;
    }

    /** Replaces the tags of this registry, as a datapack reload does. */
    public void bindTags(Map<TagKey<T>, Collection<Holder<T>>> newTags) {
        byId.values().forEach(h -> h.tags.clear());
        tags.clear();
        newTags.forEach((tag, members) -> {
            HolderSet.Named<T> set = new HolderSet.Named<>(tag);
            for (Holder<T> member : members) {
                set.contents.add(member);
                if (member instanceof Holder.Reference<T> ref) ref.tags.add(tag);
            }
            tags.put(tag, set);
        });
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? null : h.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? null : h.key().location();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.direct(value);
    }

    @Override
    public Optional<HolderSet.Named<T>> getTag(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }

    @Override
    public Stream<T> stream() {
        return byId.values().stream().map(Holder.Reference::value);
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return byId.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }
}
