/*
 * Decodes a faction's support settings from data and rejects values outside fixed limits. RAW
 * reads each field, filling defaults for the optional ones. CODEC then passes every decoded value
 * through validate, which returns the first failed check as a DataResult error. Encoding goes
 * through DataResult::success unchanged, so validate runs only on decode.
 */
package com.cydeto.ambush;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

record FactionSupportDefinition(ResourceLocation giftAmbush, ResourceLocation callSound,
                                float soundVolume, float soundPitch,
                                int arrivalMinTicks, int arrivalMaxTicks,
                                int cooldownAtAllyTicks, int cooldownAtMaxTicks,
                                Map<ResourceLocation, ResourceLocation> supportAmbushes) {

    private static final Codec<FactionSupportDefinition> RAW = RecordCodecBuilder.create(instance -> instance.group(
            ResourceLocation.CODEC.fieldOf("gift_ambush").forGetter(FactionSupportDefinition::giftAmbush),
            ResourceLocation.CODEC.fieldOf("call_sound").forGetter(FactionSupportDefinition::callSound),
            Codec.FLOAT.optionalFieldOf("sound_volume", 4.0F).forGetter(FactionSupportDefinition::soundVolume),
            Codec.FLOAT.optionalFieldOf("sound_pitch", 1.0F).forGetter(FactionSupportDefinition::soundPitch),
            Codec.INT.optionalFieldOf("arrival_min_ticks", 1_200)
                    .forGetter(FactionSupportDefinition::arrivalMinTicks),
            Codec.INT.optionalFieldOf("arrival_max_ticks", 2_400)
                    .forGetter(FactionSupportDefinition::arrivalMaxTicks),
            Codec.INT.optionalFieldOf("cooldown_at_ally_ticks", 36_000)
                    .forGetter(FactionSupportDefinition::cooldownAtAllyTicks),
            Codec.INT.optionalFieldOf("cooldown_at_max_ticks", 12_000)
                    .forGetter(FactionSupportDefinition::cooldownAtMaxTicks),
            Codec.unboundedMap(ResourceLocation.CODEC, ResourceLocation.CODEC)
                    .fieldOf("support_ambushes").forGetter(FactionSupportDefinition::supportAmbushes)
    ).apply(instance, FactionSupportDefinition::new));

    static final Codec<FactionSupportDefinition> CODEC = RAW.flatXmap(
            FactionSupportDefinition::validate, DataResult::success);

    private static DataResult<FactionSupportDefinition> validate(FactionSupportDefinition value) {
        if (value.giftAmbush() == null || value.callSound() == null) {
            return DataResult.error(() -> "gift_ambush and call_sound are required");
        }
        // The isFinite test must come first: every comparison with NaN is false, so NaN would pass
        // the range checks on its own.
        if (!Float.isFinite(value.soundVolume()) || value.soundVolume() < 0F
                || value.soundVolume() > 16F) {
            return DataResult.error(() -> "sound_volume must be finite and between 0 and 16");
        }
        // Pitch must be strictly positive. For example, 0 fails, 0.5 and 4 pass, and 4.01 fails.
        if (!Float.isFinite(value.soundPitch()) || value.soundPitch() <= 0F
                || value.soundPitch() > 4F) {
            return DataResult.error(() -> "sound_pitch must be finite and greater than 0 and at most 4");
        }
        // Equal bounds are allowed. With 20 ticks per second, min 20 is one second. Min 100 with
        // max 100 passes, while min 100 with max 50 fails.
        if (value.arrivalMinTicks() < 20 || value.arrivalMaxTicks() < value.arrivalMinTicks()) {
            return DataResult.error(() -> "arrival ticks must be at least 20 and max must not be below min");
        }
        // 20 * 60 is 1200 ticks, one minute. The max cooldown may equal the ally cooldown but not
        // exceed it. With the defaults, ally 36000 and max 12000 pass; swapping them fails.
        if (value.cooldownAtAllyTicks() < 20 * 60
                || value.cooldownAtMaxTicks() < 20 * 60
                || value.cooldownAtMaxTicks() > value.cooldownAtAllyTicks()) {
            return DataResult.error(() ->
                    "cooldowns must be at least 1200 with max cooldown no greater than ally cooldown");
        }
        // Rejects a present but empty support_ambushes map, which fieldOf alone would accept.
        if (value.supportAmbushes() == null || value.supportAmbushes().isEmpty()) {
            return DataResult.error(() -> "support_ambushes must not be empty");
        }
        return DataResult.success(value);
    }
}
