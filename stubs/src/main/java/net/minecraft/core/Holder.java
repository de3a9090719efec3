// Stand-in for Minecraft's Holder: a registry entry, or a direct value.
package net.minecraft.core;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    default boolean is(ResourceLocation id) {
        return unwrapKey().map(k -> k.location().equals(id)).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return false;
    }

    default Optional<ResourceKey<T>> unwrapKey() {
        return Optional.empty();
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return () -> value;
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;
        final Set<TagKey<T>> tags = new HashSet<>();

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        void bindValue(T value) {
            this.value = value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        /**
         * This stub returns the live, changeable set; Minecraft's Reference.tags() returns a
         * Stream.
         */
        public Set<TagKey<T>> tags() {
            return tags;
        }

        @Override
        public String toString() {
            return "Reference{" + key + "}";
        }
    }
}
