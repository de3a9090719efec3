// Stand-in for Mojang DataFixerUpper: codecs that decode and encode through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.ListCodec;
import com.mojang.serialization.codecs.OptionalFieldCodec;
import com.mojang.serialization.codecs.UnboundedMapCodec;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> extends Encoder<A>, Decoder<A> {
    PrimitiveCodec<Boolean> BOOL = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };

    PrimitiveCodec<Integer> INT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }

        @Override
        public String toString() {
            return "Int";
        }
    };

    PrimitiveCodec<Long> LONG = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }

        @Override
        public String toString() {
            return "Long";
        }
    };

    PrimitiveCodec<Float> FLOAT = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }

        @Override
        public String toString() {
            return "Float";
        }
    };

    PrimitiveCodec<Double> DOUBLE = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }

        @Override
        public String toString() {
            return "Double";
        }
    };

    PrimitiveCodec<String> STRING = new PrimitiveCodec<>() {
        @Override
        public <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        public <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }

        @Override
        public String toString() {
            return "String";
        }
    };

    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(input.convert(ops).getValue());
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    };

    static <A> Codec<A> of(Encoder<A> encoder, Decoder<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return encoder.encode(input, ops, prefix);
            }
        };
    }

    static <A> Codec<List<A>> list(Codec<A> elementCodec) {
        return new ListCodec<>(elementCodec);
    }

    static <K, V> UnboundedMapCodec<K, V> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new UnboundedMapCodec<>(keyCodec, elementCodec);
    }

    static Codec<Integer> intRange(int minInclusive, int maxInclusive) {
        return INT.flatXmap(checkRange(minInclusive, maxInclusive), checkRange(minInclusive, maxInclusive));
    }

    static Codec<Float> floatRange(float minInclusive, float maxInclusive) {
        return FLOAT.flatXmap(checkRange(minInclusive, maxInclusive), checkRange(minInclusive, maxInclusive));
    }

    static Codec<Double> doubleRange(double minInclusive, double maxInclusive) {
        return DOUBLE.flatXmap(checkRange(minInclusive, maxInclusive), checkRange(minInclusive, maxInclusive));
    }

    private static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]");
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
                                  Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(pair -> {
                    DataResult<S> mapped = to.apply(pair.getFirst()).map(s -> s);
                    return mapped.map(s -> Pair.of(s, pair.getSecond()));
                });
            }

            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                DataResult<A> mapped = from.apply(input).map(a -> a);
                return mapped.flatMap(a -> self.encode(a, ops, prefix));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input);
                }
                return self.parse(ops, value).mapError(message -> name + ": " + message);
            }

            // The real DataFixerUpper MapCodec encodes into a RecordBuilder, but this stub puts
            // the field into the caller's map, keyed by ops.createString(name), and returns that
            // same map.
            @Override
            public <T> DataResult<Map<T, T>> encode(A input, DynamicOps<T> ops, Map<T, T> out) {
                return self.encodeStart(ops, input).map(value -> {
                    out.put(ops.createString(name), value);
                    return out;
                });
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + self + "]";
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new OptionalFieldCodec<>(name, this);
    }

    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(value -> value.orElse(defaultValue),
                value -> Objects.equals(value, defaultValue) ? Optional.empty() : Optional.of(value));
    }
}
