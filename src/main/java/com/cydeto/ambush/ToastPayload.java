/*
 * Network payload under the ambush:toast id carrying a toast's title, description and icon text.
 * The compact constructor rejects a blank title, trims the title to 64 and the description to 96
 * characters and turns null description or icon into empty strings, so encode never meets null.
 * The codec writes the three strings in a fixed order with limits 64, 96 and 128, and decode reads
 * them back in the same order.
 */
package com.cydeto.ambush;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

record ToastPayload(String title, String description, String icon) implements CustomPacketPayload {
    static final Type<ToastPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("ambush", "toast"));

    ToastPayload {
        if (title == null || title.isBlank()) throw new IllegalArgumentException("Ambush toast requires a title");
        if (title.length() > 64) title = title.substring(0, 64);
        if (description == null) description = "";
        if (description.length() > 96) description = description.substring(0, 96);
        if (icon == null) icon = "";
    }

    static final StreamCodec<RegistryFriendlyByteBuf, ToastPayload> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ToastPayload decode(RegistryFriendlyByteBuf buffer) {
            // Decoding goes through the constructor, so a blank title arriving from the wire
            // throws there as well.
            return new ToastPayload(buffer.readUtf(64), buffer.readUtf(96), buffer.readUtf(128));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ToastPayload payload) {
            buffer.writeUtf(payload.title, 64);
            buffer.writeUtf(payload.description, 96);
            buffer.writeUtf(payload.icon, 128);
        }
    };

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
