// Stand-in for Minecraft NBT: reads and writes the vanilla binary NBT format, plain or gzipped.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        try (InputStream input = Files.newInputStream(path)) {
            return readCompressed(input, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream input, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(input))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (OutputStream output = Files.newOutputStream(path)) {
            writeCompressed(tag, output);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream output) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(output)));
        write(tag, data);
        data.close();
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        if (readUnnamedTag(input, accounter) instanceof CompoundTag tag) {
            return tag;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    public static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        return readPayload(id, input, accounter);
    }

    private static int readLength(DataInput input) throws IOException {
        int length = input.readInt();
        if (length < 0) {
            throw new IOException("Negative NBT length " + length);
        }
        return length;
    }

    static Tag readPayload(byte id, DataInput input, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = readLength(input);
                accounter.accountBytes(24 + (long) length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                String value = input.readUTF();
                accounter.accountBytes(36 + 2L * value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                byte type = input.readByte();
                int length = readLength(input);
                if (type == Tag.TAG_END && length > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                accounter.accountBytes(37 + 4L * length);
                List<Tag> list = new ArrayList<>(Math.min(length, 512));
                for (int i = 0; i < length; i++) {
                    list.add(readPayload(type, input, accounter));
                }
                accounter.popDepth();
                return new ListTag(list, type);
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                accounter.accountBytes(48);
                // Entries read here keep the order they appear in the input, because this is a
                // LinkedHashMap. The game's reader collects compound entries into a HashMap.
                Map<String, Tag> tags = new LinkedHashMap<>();
                byte type;
                while ((type = input.readByte()) != Tag.TAG_END) {
                    String key = input.readUTF();
                    // Each entry is charged 28 bytes plus two per key character, plus whatever its
                    // value charges. The game's reader also charges 36 more bytes for each key it
                    // has not seen before in the compound, which this stub omits, so a given quota
                    // admits larger compounds here.
                    accounter.accountBytes(28 + 2L * key.length());
                    tags.put(key, readPayload(type, input, accounter));
                }
                accounter.popDepth();
                return new CompoundTag(tags);
            }
            case Tag.TAG_INT_ARRAY: {
                int length = readLength(input);
                accounter.accountBytes(24 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = readLength(input);
                accounter.accountBytes(24 + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Unknown NBT tag type " + id);
        }
    }
}
