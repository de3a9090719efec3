/*
 * Decodes faction definitions in two stages. RAW maps the JSON fields into a record through of(),
 * which turns null or non-object inputs into defaults and copies the collections. CODEC then runs
 * validate, which rejects bad equipment and any faction listed as both ally and enemy. ID_CODEC is
 * also used by FactionBehavior for the keys of its response map.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ExtraCodecs;

/**
 * Authored faction: allies, enemies, standing, weighted mob types and default equipment. Faction ids
 * without a namespace default to {@code ambush}.
 */
record FactionDefinition(Set<ResourceLocation> alliedWith,
                         Set<ResourceLocation> hostileTo,
                         FactionStanding standing,
                         Map<ResourceLocation, Integer> mobTypes,
                         JsonObject equipment,
                         boolean defaultForUnassignedActions) {
    /**
     * Errors from parseId, such as an empty id or a malformed one, become a DataResult error that
     * quotes the raw text. Encoding uses toString, so "raiders" decodes to ambush:raiders and
     * encodes back as "ambush:raiders".
     */
    static final Codec<ResourceLocation> ID_CODEC = Codec.STRING.comapFlatMap(raw -> {
        try {
            return DataResult.success(parseId(raw));
        } catch (RuntimeException invalid) {
            return DataResult.error(() -> "invalid faction id '" + raw + "': " + invalid.getMessage());
        }
    }, ResourceLocation::toString);

    /**
     * The ally and enemy lists go into LinkedHashSets inside of(), so duplicates collapse and
     * first-seen order is kept. Their getters turn them back into lists for encoding. Missing
     * fields default to empty lists, DEFAULT standing, an empty map or object, and false.
     */
    private static final Codec<FactionDefinition> RAW = RecordCodecBuilder.create(instance -> instance.group(
            ID_CODEC.listOf().optionalFieldOf("allied_with", List.of()).forGetter(
                    definition -> List.copyOf(definition.alliedWith())),
            ID_CODEC.listOf().optionalFieldOf("hostile_to", List.of()).forGetter(
                    definition -> List.copyOf(definition.hostileTo())),
            FactionStanding.CODEC.optionalFieldOf("standing", FactionStanding.DEFAULT)
                    .forGetter(FactionDefinition::standing),
            Codec.unboundedMap(ResourceLocation.CODEC, Codec.INT)
                    .optionalFieldOf("mob_types", Map.of()).forGetter(FactionDefinition::mobTypes),
            ExtraCodecs.JSON.optionalFieldOf("equipment", new JsonObject())
                    .forGetter(definition -> definition.equipment()),
            Codec.BOOL.optionalFieldOf("default_for_unassigned_actions", false)
                    .forGetter(FactionDefinition::defaultForUnassignedActions)
    ).apply(instance, (allied, hostile, standing, mobTypes, equipment, defaultForUnassignedActions) ->
            of(allied, hostile, standing, mobTypes, equipment, defaultForUnassignedActions)));

    /**
     * Decoding passes through validate, while encoding writes the definition as it is.
     */
    static final Codec<FactionDefinition> CODEC = RAW.comapFlatMap(FactionDefinition::validate,
            definition -> definition);

    static FactionDefinition of(List<ResourceLocation> alliedWith,
                                List<ResourceLocation> hostileTo,
                                FactionStanding standing,
                                Map<ResourceLocation, Integer> mobTypes,
                                JsonElement equipment,
                                boolean defaultForUnassignedActions) {
        // A non-object equipment value becomes an empty object, which validate then skips.
        return new FactionDefinition(new LinkedHashSet<>(alliedWith), new LinkedHashSet<>(hostileTo),
                standing == null ? FactionStanding.DEFAULT : standing,
                mobTypes == null ? Map.of() : Map.copyOf(mobTypes),
                equipment != null && equipment.isJsonObject() ? equipment.getAsJsonObject() : new JsonObject(),
                defaultForUnassignedActions);
    }

    static FactionDefinition empty() {
        return new FactionDefinition(Set.of(), Set.of(), FactionStanding.DEFAULT, Map.of(), new JsonObject(), false);
    }

    static ResourceLocation parseId(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("faction id must not be empty");
        }
        // Input is trimmed first, so " scouts " becomes ambush:scouts, while "mod:x" keeps its own
        // namespace. ResourceLocation may still throw on illegal characters.
        return trimmed.indexOf(':') >= 0
                ? ResourceLocation.parse(trimmed) : ResourceLocation.fromNamespaceAndPath("ambush", trimmed);
    }

    private static DataResult<FactionDefinition> validate(FactionDefinition definition) {
        // Equipment is checked only when non-empty, and MobEquipment's message becomes the decode
        // error.
        if (!definition.equipment().isEmpty()) {
            try {
                MobEquipment.validateEquipment(definition.equipment(), "equipment");
            } catch (RuntimeException invalid) {
                return DataResult.error(invalid::getMessage);
            }
        }
        // Only the first ally found in set order that also appears in hostileTo is reported.
        for (ResourceLocation ally : definition.alliedWith()) {
            if (definition.hostileTo().contains(ally)) {
                return DataResult.error(() -> "faction lists " + ally
                        + " as both allied_with and hostile_to");
            }
        }
        return DataResult.success(definition);
    }
}
