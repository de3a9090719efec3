// Stand-in for Mojang DataFixerUpper: a codec for some entries of a map (record fields).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    // Puts the encoded entries into out and returns it.
    public abstract <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(S input, DynamicOps<T> ops, Map<T, T> out) {
                return self.encode(from.apply(input), ops, out);
            }

            @Override
            public String toString() {
                // DFU marks such a codec as [xmapped] in its toString, not [mapped].
                return self + "[mapped]";
            }
        };
    }

    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map)).map(value -> Pair.of(value, input));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // Fields are gathered in a LinkedHashMap and built with createMap, where DFU's
                // MapCodec fills a RecordBuilder and merges it into the prefix.
                Map<T, T> out = new LinkedHashMap<>();
                if (prefix != null && !prefix.equals(ops.empty())) {
                    DataResult<MapLike<T>> existing = ops.getMap(prefix);
                    if (existing.isError()) {
                        return DataResult.error(() -> "Cannot encode fields into a non-map prefix: " + prefix);
                    }
                    existing.getOrThrow().entries().forEach(entry -> out.put(entry.getFirst(), entry.getSecond()));
                }
                return self.encode(input, ops, out).map(ops::createMap);
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }
}
