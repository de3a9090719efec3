/*
 * Turns a fog action's JSON into fixed fog settings and sends them from server to client as a
 * custom payload. `of` takes each setting from its own key, then an alternate key, then a default,
 * and packs any colour into one RGB int. STREAM_CODEC writes the nine record components in
 * declaration order, and decode reads them back in that same order, so the two must change
 * together.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** A fog override for the client: distances, colour (-1 keeps the game's), duration with its fades, shape; or a clear. */
record FogPayload(boolean clear, float near, float far, int color, int durationTicks, int fadeInTicks, int fadeOutTicks,
                  boolean cylinder, boolean overrideFluidFog) implements CustomPacketPayload {
    static final Type<FogPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ambush", "fog"));

    /** The payload of a {@code fog} action, with its defaults. */
    static FogPayload of(JsonObject action) {
        // -1 stays the colour when the action gives neither a color string nor any channel, so the
        // client keeps the game's own fog colour.
        int color = -1;
        // A color key takes precedence over red/green/blue and is read as hexadecimal once any '#'
        // is removed: "#FF8000" gives 0xFF8000 = 16744448. A non-hex string throws
        // NumberFormatException out of this method.
        if (action.has("color")) color = Integer.parseInt(action.get("color").getAsString().replace("#", ""), 16);
        else if (action.has("red") || action.has("green") || action.has("blue"))
            color = channel(action, "red") << 16 | channel(action, "green") << 8 | channel(action, "blue");
        // duration_ticks wins outright. Otherwise duration_seconds (default 30) is multiplied by
        // 20 and rounded, so 2.5 seconds gives 50 ticks and no key at all gives 600.
        int duration = AmbushDefinition.i(action, "duration_ticks", (int) Math.round(AmbushDefinition.d(action, "duration_seconds", 30.0) * 20));
        // The three flags are true only when present and set, and shape must be exactly
        // "cylinder". near falls back from near_distance to fog_start to 0, and far from
        // far_distance to render_distance to 32.
        return new FogPayload(action.has("clear") && action.get("clear").getAsBoolean(),
                (float) AmbushDefinition.d(action, "near_distance", AmbushDefinition.d(action, "fog_start", 0.0)),
                (float) AmbushDefinition.d(action, "far_distance", AmbushDefinition.d(action, "render_distance", 32.0)),
                color, duration, AmbushDefinition.i(action, "fade_in_ticks", 20), AmbushDefinition.i(action, "fade_out_ticks", 20),
                action.has("shape") && action.get("shape").getAsString().equals("cylinder"),
                action.has("override_fluid_fog") && action.get("override_fluid_fog").getAsBoolean());
    }

    /**
     * Clamps a 0..1 channel value and scales it to 0..255: 0.5 gives round(127.5) = 128, 1.7 gives
     * 255, and a missing channel gives 0. The channels pack as red<<16 | green<<8 | blue, so red 1
     * and green 0.5 make 0xFF8000.
     */
    private static int channel(JsonObject action, String key) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, AmbushDefinition.d(action, key, 0.0))) * 255);
    }

    static final StreamCodec<RegistryFriendlyByteBuf, FogPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FogPayload decode(RegistryFriendlyByteBuf buffer) {
            return new FogPayload(buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(), buffer.readInt(), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, FogPayload payload) {
            buffer.writeBoolean(payload.clear);
            buffer.writeFloat(payload.near);
            buffer.writeFloat(payload.far);
            // The colour goes as a plain int rather than a var-int, so the -1 marker arrives
            // intact.
            buffer.writeInt(payload.color);
            buffer.writeVarInt(payload.durationTicks);
            buffer.writeVarInt(payload.fadeInTicks);
            buffer.writeVarInt(payload.fadeOutTicks);
            buffer.writeBoolean(payload.cylinder);
            buffer.writeBoolean(payload.overrideFluidFog);
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
