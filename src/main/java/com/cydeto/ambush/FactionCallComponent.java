/*
 * Wraps a faction id as an item data component. The Codec for saving and the StreamCodec for
 * network sync both carry only the ResourceLocation, and the compact constructor rejects null so
 * every decoded component names a faction.
 */
package com.cydeto.ambush;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

record FactionCallComponent(ResourceLocation faction) {
    static final Codec<FactionCallComponent> CODEC =
            ResourceLocation.CODEC.xmap(FactionCallComponent::new, FactionCallComponent::faction);
    static final StreamCodec<ByteBuf, FactionCallComponent> STREAM_CODEC = StreamCodec.composite(
            ResourceLocation.STREAM_CODEC,
            FactionCallComponent::faction,
            FactionCallComponent::new);

    FactionCallComponent {
        if (faction == null) {
            throw new IllegalArgumentException("Faction call component requires a faction");
        }
    }
}
