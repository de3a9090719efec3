// Stand-in for Minecraft's HolderSet: a set of registry entries, named when it is a tag.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default int size() {
        return contents().size();
    }

    default boolean contains(Holder<T> holder) {
        return contents().contains(holder);
    }

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return () -> list;
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        List<Holder<T>> list = List.copyOf(holders);
        return () -> list;
    }

    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        final List<Holder<T>> contents = new ArrayList<>();

        /**
         * Takes only the tag key, while Minecraft's constructor also takes the owner that the set
         * belongs to.
         */
        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }
    }
}
