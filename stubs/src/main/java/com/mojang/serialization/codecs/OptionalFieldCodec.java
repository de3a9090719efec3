// Stand-in for Mojang DataFixerUpper: a record field that may be absent.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;

import java.util.Map;
import java.util.Optional;

public class OptionalFieldCodec<A> extends MapCodec<Optional<A>> {
    private final String name;
    private final Codec<A> elementCodec;

    public OptionalFieldCodec(String name, Codec<A> elementCodec) {
        this.name = name;
        this.elementCodec = elementCodec;
    }

    @Override
    public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
        // This stub has no lenient mode, in which DFU treats an unparsable value as absent.
        T value = input.get(name);
        if (value == null) {
            return DataResult.success(Optional.empty());
        }
        return elementCodec.parse(ops, value).map(Optional::of).mapError(message -> name + ": " + message);
    }

    @Override
    public <T> DataResult<Map<T, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<T, T> out) {
        if (input.isEmpty()) {
            return DataResult.success(out);
        }
        return elementCodec.encodeStart(ops, input.get()).map(value -> {
            out.put(ops.createString(name), value);
            return out;
        });
    }

    @Override
    public String toString() {
        return "OptionalFieldCodec[" + name + ": " + elementCodec + "]";
    }
}
