// Stand-in for Mojang DataFixerUpper: a codec for one plain value (number, string, boolean).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
        return read(ops, input).map(value -> Pair.of(value, ops.empty()));
    }

    @Override
    default <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
        // The prefix is ignored here; the library fails on a non-empty one.
        return DataResult.success(write(ops, input));
    }
}
