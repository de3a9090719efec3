// Stand-in for Minecraft NBT: DynamicOps over Tag, so codecs read and write NBT.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
    // Key under which a list of mixed types wraps its non-compound elements, as the game does.
    private static final String WRAPPER_KEY = "";

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray()));
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_LIST -> convertList(outOps, input);
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            default -> throw new IllegalStateException("Unknown tag type: " + input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric
                ? DataResult.success(numeric.getAsNumber())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string
                ? DataResult.success(string.getAsString())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(compound.getAllKeys().stream()
                .map(key -> Pair.of(createString(key), compound.get(key))));
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        return DataResult.success(new MapLike<>() {
            @Override
            public Tag get(Tag key) {
                return compound.get(key.getAsString());
            }

            @Override
            public Tag get(String key) {
                return compound.get(key);
            }

            @Override
            public Stream<Pair<Tag, Tag>> entries() {
                return getMapValues(compound).getOrThrow();
            }

            @Override
            public String toString() {
                return "MapLike[" + compound + "]";
            }
        });
    }

    // Keys are written by their text; empty values (EndTag) are left out.
    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(entry -> {
            if (entry.getSecond() != null && entry.getSecond().getId() != Tag.TAG_END) {
                result.put(entry.getFirst().getAsString(), entry.getSecond());
            }
        });
        return result;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            if (list.getElementType() == Tag.TAG_COMPOUND) {
                return DataResult.success(list.stream().map(NbtOps::unwrap));
            }
            return DataResult.success(list.stream());
        }
        if (input instanceof CollectionTag<?> collection) {
            return DataResult.success(collection.stream().map(tag -> (Tag) tag));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    private static Tag unwrap(Tag tag) {
        if (tag instanceof CompoundTag compound && compound.size() == 1 && compound.contains(WRAPPER_KEY)) {
            return compound.get(WRAPPER_KEY);
        }
        return tag;
    }

    // All bytes, ints or longs make an array tag; one element type makes a list; mixed types wrap
    // every non-compound element in a compound under the key "".
    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> elements = new ArrayList<>(input.filter(tag -> tag.getId() != Tag.TAG_END).toList());
        if (elements.isEmpty()) {
            return new ListTag();
        }
        byte first = elements.get(0).getId();
        boolean same = elements.stream().allMatch(tag -> tag.getId() == first);
        if (same && first == Tag.TAG_BYTE) {
            byte[] data = new byte[elements.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((NumericTag) elements.get(i)).getAsByte();
            }
            return new ByteArrayTag(data);
        }
        if (same && first == Tag.TAG_INT) {
            return new IntArrayTag(elements.stream().mapToInt(tag -> ((NumericTag) tag).getAsInt()).toArray());
        }
        if (same && first == Tag.TAG_LONG) {
            return new LongArrayTag(elements.stream().mapToLong(tag -> ((NumericTag) tag).getAsLong()).toArray());
        }
        ListTag list = new ListTag();
        for (Tag tag : elements) {
            if (same) {
                list.add(tag);
            } else if (tag instanceof CompoundTag compound && !(compound.size() == 1 && compound.contains(WRAPPER_KEY))) {
                list.add(compound);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(WRAPPER_KEY, tag);
                list.add(wrapper);
            }
        }
        return list;
    }

    @Override
    public DataResult<ByteBuffer> getByteBuffer(Tag input) {
        return input instanceof ByteArrayTag array
                ? DataResult.success(ByteBuffer.wrap(array.getAsByteArray()))
                : DynamicOps.super.getByteBuffer(input);
    }

    @Override
    public Tag createByteList(ByteBuffer input) {
        ByteBuffer copy = input.duplicate().clear();
        byte[] data = new byte[copy.capacity()];
        copy.get(0, data);
        return new ByteArrayTag(data);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag array
                ? DataResult.success(Arrays.stream(array.getAsIntArray()))
                : DynamicOps.super.getIntStream(input);
    }

    @Override
    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag array
                ? DataResult.success(Arrays.stream(array.getAsLongArray()))
                : DynamicOps.super.getLongStream(input);
    }

    @Override
    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (input instanceof CompoundTag compound) {
            CompoundTag copy = compound.copy();
            copy.remove(key);
            return copy;
        }
        return input;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
