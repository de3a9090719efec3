// Stand-in for Minecraft's ResourceLocation: a namespaced id, validated as the game does.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.codec.StreamCodec;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final Codec<ResourceLocation> CODEC = Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ResourceLocation decode(ByteBuf buffer) {
            return parse(Utf8String.read(buffer, 32767));
        }

        @Override
        public void encode(ByteBuf buffer, ResourceLocation value) {
            Utf8String.write(buffer, value.toString(), 32767);
        }
    };
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        // A bad path also gets this namespace message here, unlike Minecraft, which reports an
        // invalid path with its own "Non [a-z0-9/._-] character in path of location" message.
        if (!validNamespace(namespace) || !validPath(path))
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", id)
                : new ResourceLocation(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    public static ResourceLocation tryParse(String id) {
        try {
            return id == null ? null : parse(id);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    public static DataResult<ResourceLocation> read(String id) {
        try {
            return DataResult.success(parse(id));
        } catch (ResourceLocationException e) {
            return DataResult.error(() -> "Not a valid resource location: " + id + " " + e.getMessage());
        }
    }

    private static boolean validNamespace(String s) {
        return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    private static boolean validPath(String s) {
        return s.chars().allMatch(c -> c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    public ResourceLocation withPath(String path) {
        return new ResourceLocation(namespace, path);
    }

    public String toLanguageKey(String type) {
        return type + "." + namespace + "." + path.replace('/', '.');
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResourceLocation other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
