package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * Whether a player stands inside one of the structures a holder selects: {@code structures} (structure ids or
 * {@code #tags}) and {@code structure_group} (a structure tag), in the holder's {@code conditions} or the holder itself.
 */
final class StructureConditions {
    private StructureConditions() {
    }

    /** Whether the holder selects no structures, or the player stands inside one it selects. */
    static boolean holds(ServerPlayer player, JsonObject holder) {
        JsonObject conditions = ActionConditions.conditions(holder);
        // With neither key present the condition passes without a registry lookup.
        return !(conditions.has("structures") || conditions.has("structure_group")) || matches(player, holder);
    }

    static boolean matches(ServerPlayer player, JsonObject holder) {
        JsonObject conditions = ActionConditions.conditions(holder);
        List<String> selectors = new ArrayList<>(AmbushDefinition.strings(conditions, "structures"));
        if (conditions.has("structure_group")) {
            String group = conditions.get("structure_group").getAsString();
            // "village" and "#village" select the same tag.
            selectors.add(group.startsWith("#") ? group : "#" + group);
        }
        Registry<Structure> registry = player.server.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<Holder<Structure>> selected = new ArrayList<>();
        for (String selector : selectors) {
            // An unknown id or tag adds nothing, but a malformed one makes ResourceLocation.parse
            // throw.
            if (selector.startsWith("#"))
                registry.getTag(TagKey.create(Registries.STRUCTURE, ResourceLocation.parse(selector.substring(1)))).ifPresent(tag -> tag.forEach(selected::add));
            else registry.getHolder(ResourceLocation.parse(selector)).ifPresent(selected::add);
        }
        // When no selector resolves, the result is false, so naming only unknown structures never
        // matches. The position must lie within one of the structure's pieces.
        return !selected.isEmpty() && player.serverLevel().structureManager().getStructureWithPieceAt(player.blockPosition(), HolderSet.direct(selected)).isValid();
    }
}
