// Stand-in for Mojang DataFixerUpper: a codec for a map with any keys.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record UnboundedMapCodec<K, V>(Codec<K> keyCodec, Codec<V> elementCodec) implements Codec<Map<K, V>> {
    @Override
    public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
        return ops.getMapValues(input).flatMap(entries -> {
            Map<K, V> values = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            entries.forEach(entry -> {
                DataResult<K> key = keyCodec.parse(ops, entry.getFirst());
                DataResult<V> value = elementCodec.parse(ops, entry.getSecond());
                key.error().ifPresent(error -> errors.add("key " + entry.getFirst() + ": " + error.message()));
                value.error().ifPresent(error -> errors.add(entry.getFirst() + ": " + error.message()));
                if (key.isSuccess() && value.isSuccess()) {
                    K k = key.getOrThrow();
                    if (values.containsKey(k)) {
                        errors.add("Duplicate entry for key: '" + k + "'");
                    } else {
                        values.put(k, value.getOrThrow());
                    }
                }
            });
            // Any failed key or value makes this a plain error in this stub, while
            // DataFixerUpper's codec also carries the entries that did decode as a partial result.
            if (!errors.isEmpty()) {
                return DataResult.error(() -> String.join("; ", errors));
            }
            return DataResult.success(Pair.of(Collections.unmodifiableMap(values), input));
        });
    }

    @Override
    public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
        Map<T, T> out = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : input.entrySet()) {
            DataResult<T> key = keyCodec.encodeStart(ops, entry.getKey());
            if (key.isError()) {
                return key;
            }
            DataResult<T> value = elementCodec.encodeStart(ops, entry.getValue());
            if (value.isError()) {
                return value;
            }
            out.put(key.getOrThrow(), value.getOrThrow());
        }
        // The prefix argument is ignored in this stub, whereas DataFixerUpper's codec merges the
        // encoded entries into the given prefix.
        return DataResult.success(ops.createMap(out));
    }

    @Override
    public String toString() {
        return "UnboundedMapCodec[" + keyCodec + " -> " + elementCodec + "]";
    }
}
