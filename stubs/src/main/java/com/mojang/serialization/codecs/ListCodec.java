// Stand-in for Mojang DataFixerUpper: a codec for a list of elements.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public record ListCodec<E>(Codec<E> elementCodec) implements Codec<List<E>> {
    @Override
    public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getStream(input).flatMap(stream -> {
            List<T> elements = stream.toList();
            List<E> values = new ArrayList<>(elements.size());
            List<String> errors = new ArrayList<>();
            for (int i = 0; i < elements.size(); i++) {
                DataResult<E> element = elementCodec.parse(ops, elements.get(i));
                int index = i;
                element.result().ifPresent(values::add);
                element.error().ifPresent(error -> errors.add("[" + index + "]: " + error.message()));
            }
            if (!errors.isEmpty()) {
                return DataResult.error(() -> String.join("; ", errors));
            }
            // DFU pairs the list with the failed inputs; this stub pairs it with ops.empty().
            return DataResult.success(Pair.of(Collections.unmodifiableList(values), ops.empty()));
        });
    }

    @Override
    public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
        List<T> encoded = new ArrayList<>(input.size());
        for (E value : input) {
            DataResult<T> element = elementCodec.encodeStart(ops, value);
            if (element.isError()) {
                return element;
            }
            encoded.add(element.getOrThrow());
        }
        // The prefix is ignored here, whereas DFU appends the elements to a list prefix.
        return DataResult.success(ops.createList(encoded.stream()));
    }

    @Override
    public String toString() {
        return "ListCodec[" + elementCodec + "]";
    }
}
