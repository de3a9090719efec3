/*
 * Decides whether a player currently meets the condition keys of a JSON holder: dimension, biome,
 * block height, time of day, weather and faction reputation. matches finds the keys through
 * conditions, checks each present key in turn and fails at the first one that does not hold. An
 * absent key never restricts, so an object with none of these keys always matches.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

/**
 * The player-state conditions of a definition, an action or an unlock: {@code dimensions}, {@code biomes} (ids or
 * {@code #tags}), {@code height {min,max}}, {@code time {min,max}} or {@code day}/{@code night}, {@code weather}
 * (clear, rain or thunder) and {@code faction_reputation}. Structure conditions are {@link StructureConditions}.
 */
final class ActionConditions {
    private ActionConditions() {
    }

    /** The holder's {@code conditions} object, or the holder itself when it has none. */
    static JsonObject conditions(JsonObject holder) {
        // A conditions key that is not a JSON object is ignored, and the holder's own top-level
        // keys are then read as the conditions.
        return holder.has("conditions") && holder.get("conditions").isJsonObject() ? holder.getAsJsonObject("conditions") : holder;
    }

    static boolean matches(ServerPlayer player, JsonObject holder) {
        JsonObject conditions = conditions(holder);
        Level level = player.level();
        // Entries go through tryParse, so a malformed id is null and never equals the dimension;
        // an empty list rejects every dimension.
        if (conditions.has("dimensions") && !matchesId(AmbushDefinition.strings(conditions, "dimensions"), level.dimension().location())) return false;
        if (conditions.has("biomes") && !biomeMatches(AmbushDefinition.strings(conditions, "biomes"), level.getBiome(player.blockPosition()))) return false;
        if (conditions.has("height") && conditions.get("height").isJsonObject()) {
            JsonObject height = conditions.getAsJsonObject("height");
            int y = player.blockPosition().getY();
            // Both bounds are inclusive; a height key that is not an object is skipped entirely.
            if (y < AmbushDefinition.i(height, "min", -64) || y > AmbushDefinition.i(height, "max", 320)) return false;
        }
        // Day time keeps counting across days, so the remainder is the tick within the current
        // day; for example 50000 becomes 2000.
        if (conditions.has("time") && !timeMatches(conditions.get("time"), level.getDayTime() % 24000L)) return false;
        if (conditions.has("weather")) {
            // The value is lower-cased, so RAIN matches too; any value other than rain, thunder or
            // clear lets the check pass.
            boolean matches = switch (conditions.get("weather").getAsString().toLowerCase(Locale.ROOT)) {
                case "rain" -> level.isRaining();
                case "thunder" -> level.isThundering();
                case "clear" -> !level.isRaining();
                default -> true;
            };
            if (!matches) return false;
        }
        if (conditions.has("faction_reputation")) {
            JsonElement raw = conditions.get("faction_reputation");
            // Takes a single clause object or an array of them; every clause must hold, and each
            // array element must be a JSON object.
            for (JsonElement clause : raw.isJsonArray() ? raw.getAsJsonArray().asList() : List.of(raw))
                if (!reputationMatches(player, clause.getAsJsonObject())) return false;
        }
        return true;
    }

    static boolean timeMatches(JsonElement time, long dayTime) {
        int min;
        int max;
        if (time.isJsonPrimitive()) {
            // Any word other than night, ignoring case, selects the day window 0..12000.
            boolean night = time.getAsString().equalsIgnoreCase("night");
            min = night ? 13000 : 0;
            max = night ? 23000 : 12000;
        } else {
            min = AmbushDefinition.i(time.getAsJsonObject(), "min", 0);
            max = AmbushDefinition.i(time.getAsJsonObject(), "max", 24000);
        }
        // When min exceeds max the window wraps past midnight: with min 23000 and max 1000, a day
        // time of 500 passes through the second test, and 12000 fails both.
        return min <= max ? dayTime >= min && dayTime <= max : dayTime >= min || dayTime <= max;
    }

    private static boolean reputationMatches(ServerPlayer player, JsonObject clause) {
        ResourceLocation faction = FactionDefinition.parseId(clause.get("faction").getAsString());
        FactionRegistry factions = AmbushRuntime.factions();
        // The player's saved reputation with the faction, read together with that faction's
        // standing rules.
        int reputation = FactionReputationState.get(player.server).reputation(player.getUUID(), faction, factions.standing(faction));
        if (clause.has("min") && reputation < clause.get("min").getAsInt()) return false;
        if (clause.has("max") && reputation > clause.get("max").getAsInt()) return false;
        // The attitude is compared with the enum constant's name, ignoring case; without an
        // attitude key the clause holds.
        return !clause.has("attitude")
                || factions.attitude(player.server, player.getUUID(), faction).name().equalsIgnoreCase(clause.get("attitude").getAsString());
    }

    private static boolean matchesId(List<String> ids, ResourceLocation id) {
        for (String raw : ids) if (id.equals(ResourceLocation.tryParse(raw))) return true;
        return false;
    }

    private static boolean biomeMatches(List<String> selectors, Holder<Biome> biome) {
        for (String selector : selectors) {
            if (selector.startsWith("#")) {
                // A leading # names a biome tag; ResourceLocation.parse throws on a malformed
                // selector, whereas dimension entries use tryParse and simply fail to match.
                if (biome.is(TagKey.create(Registries.BIOME, ResourceLocation.parse(selector.substring(1))))) return true;
            } else if (biome.is(ResourceLocation.parse(selector))) {
                return true;
            }
        }
        return false;
    }
}
