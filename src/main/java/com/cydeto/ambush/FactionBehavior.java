/*
 * Decodes a mob's faction_behavior JSON and answers which FactionResponse it takes toward a target
 * faction. parse rejects unknown keys, and the two response aliases when they disagree, before
 * running CODEC. combine then merges those aliases into a single default. against checks the
 * per-faction overrides before the default, and inert reports when every response is IGNORE.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/**
 * Mob-side faction behavior: a default hostile response, per-faction response overrides and an
 * optional {@code defend_range} (NaN when absent).
 */
record FactionBehavior(FactionResponse defaultResponse, Map<ResourceLocation, FactionResponse> responses,
                       double defendRange) {
    /**
     * Returned for null or JSON-null input. It is inert and has no defend range.
     */
    static final FactionBehavior NONE =
            new FactionBehavior(FactionResponse.IGNORE, Map.of(), Double.NaN);

    /**
     * The hostile_response getter always returns empty, so encoding writes only
     * default_hostile_response. defend_range is left out when NaN, and values outside 0..4096 fail
     * to decode.
     */
    static final Codec<FactionBehavior> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    FactionResponse.CODEC.optionalFieldOf("hostile_response").forGetter(ignored -> Optional.empty()),
                    FactionResponse.CODEC.optionalFieldOf("default_hostile_response")
                            .forGetter(behavior -> Optional.of(behavior.defaultResponse())),
                    Codec.unboundedMap(FactionDefinition.ID_CODEC, FactionResponse.CODEC)
                            .optionalFieldOf("responses", Map.of())
                            .forGetter(FactionBehavior::responses),
                    Codec.doubleRange(0, 4096).optionalFieldOf("defend_range")
                            .forGetter(behavior -> Double.isNaN(behavior.defendRange())
                                    ? Optional.empty() : Optional.of(behavior.defendRange()))
            ).apply(instance, FactionBehavior::combine));

    private static FactionBehavior combine(Optional<FactionResponse> simple,
                                           Optional<FactionResponse> named,
                                           Map<ResourceLocation, FactionResponse> responses,
                                           Optional<Double> defendRange) {
        // default_hostile_response wins over hostile_response, and IGNORE applies when neither is
        // present.
        FactionResponse resolved = named.or(() -> simple).orElse(FactionResponse.IGNORE);
        // The LinkedHashMap copy keeps the decoded order of the overrides.
        return new FactionBehavior(resolved, new LinkedHashMap<>(responses),
                defendRange.orElse(Double.NaN));
    }

    static FactionBehavior parse(JsonElement raw) {
        if (raw == null || raw.isJsonNull()) {
            return NONE;
        }
        if (!raw.isJsonObject()) {
            throw new IllegalArgumentException("faction_behavior must be an object");
        }
        JsonObject object = raw.getAsJsonObject();
        for (String key : object.keySet()) {
            if (!key.equals("hostile_response") && !key.equals("default_hostile_response")
                    && !key.equals("responses") && !key.equals("defend_range")) {
                throw new IllegalArgumentException("unknown faction_behavior field '" + key + "' "
                        + "(expected hostile_response, default_hostile_response, responses, or defend_range)");
            }
        }
        if (object.has("hostile_response") && object.has("default_hostile_response")) {
            // The comparison trims and ignores case, so values like "X" and " x " count as equal.
            String simple = object.get("hostile_response").getAsString().trim();
            String named = object.get("default_hostile_response").getAsString().trim();
            if (!simple.equalsIgnoreCase(named)) {
                throw new IllegalArgumentException("faction_behavior authors both hostile_response and "
                        + "default_hostile_response with different values ('" + simple + "' and '" + named
                        + "'); they are the same field");
            }
        }
        // Codec failures, such as an out-of-range defend_range, are rethrown as
        // IllegalArgumentException carrying the codec's message.
        DataResult<FactionBehavior> result = CODEC.parse(JsonOps.INSTANCE, object);
        return result.result().orElseThrow(() -> new IllegalArgumentException(
                result.error().map(DataResult.Error::message).orElse("invalid faction_behavior")));
    }

    /**
     * A null target, or one with no override, gets the default response.
     */
    FactionResponse against(ResourceLocation targetFaction) {
        if (targetFaction == null) {
            return defaultResponse;
        }
        return responses.getOrDefault(targetFaction, defaultResponse);
    }

    boolean hasDefendRange() {
        return !Double.isNaN(defendRange);
    }

    /**
     * True only when the default and every override are IGNORE. NONE, with no overrides, is inert.
     */
    boolean inert() {
        if (defaultResponse != FactionResponse.IGNORE) {
            return false;
        }
        for (FactionResponse response : responses.values()) {
            if (response != FactionResponse.IGNORE) {
                return false;
            }
        }
        return true;
    }
}
