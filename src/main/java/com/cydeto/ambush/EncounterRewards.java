/*
 * Checks and grants encounter rewards, which come as a JSON array of reputation changes, mob
 * effects and server commands. validate is meant to run when data loads. The apply methods then
 * read the same fields without checking ranges again, and they throw only when they meet a type
 * that validate would have rejected. The offline overload sends the rewards to the player overload
 * when the player is connected. Otherwise it writes only reputation through
 * FactionReputationState, keyed by UUID. A reputation reward counts only when its faction is
 * registered in AmbushRuntime.factions(); any other reputation reward is skipped without error.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

final class EncounterRewards {
    private EncounterRewards() {
    }

    /**
     * Checks the shape and numeric ranges of each reward and throws JsonParseException with path
     * in front of the message, so the error names where the bad reward sits. Any type other than
     * the three cases is rejected.
     */
    static void validate(JsonElement raw, String path) {
        if (!raw.isJsonArray() || raw.getAsJsonArray().size() > 32) {
            throw new JsonParseException(path + " must be an array of at most 32 rewards");
        }
        for (JsonElement element : raw.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                throw new JsonParseException(path + " reward must be an object");
            }
            JsonObject reward = element.getAsJsonObject();
            String type = AmbushDefinition.s(reward, "type", "");
            switch (type) {
                case "reputation" -> {
                    // The parsed id is thrown away, so this only catches malformed ids. Whether
                    // the faction exists is decided later in apply, which skips unregistered
                    // factions.
                    ResourceLocation.parse(reward.get("faction").getAsString());
                    int amount = reward.get("amount").getAsInt();
                    if (amount < -100_000 || amount > 100_000) {
                        throw new JsonParseException(path + " reputation amount out of range");
                    }
                }
                case "effect" -> {
                    // Only the syntax of the id is checked here. An effect id that is missing from
                    // the registry passes this check and is then skipped by ifPresent in apply.
                    ResourceLocation.parse(reward.get("effect").getAsString());
                    int duration = reward.get("duration_ticks").getAsInt();
                    int amplifier = reward.has("amplifier") ? reward.get("amplifier").getAsInt() : 0;
                    // Duration must be 1..1,728,000 ticks. At 20 ticks per second that is 86,400
                    // seconds, or 24 hours. The amplifier must be 0..255 and defaults to 0 when
                    // absent.
                    if (duration < 1 || duration > 1_728_000 || amplifier < 0 || amplifier > 255) {
                        throw new JsonParseException(path + " effect duration/amplifier out of range");
                    }
                }
                case "command" -> {
                    if (reward.get("command").getAsString().isBlank()) {
                        throw new JsonParseException(path + " empty command");
                    }
                }
                default -> throw new JsonParseException(path + " unknown reward type " + type);
            }
        }
    }

    static void apply(ServerPlayer player, JsonElement raw) {
        // The registry is read once for the whole array. When it is null, reputation rewards are
        // skipped while effects and commands still apply.
        FactionRegistry factions = AmbushRuntime.factions();
        for (JsonElement element : raw.getAsJsonArray()) {
            JsonObject reward = element.getAsJsonObject();
            switch (reward.get("type").getAsString()) {
                case "reputation" -> {
                    ResourceLocation faction = ResourceLocation.parse(reward.get("faction").getAsString());
                    if (factions != null && factions.factionIds().contains(faction.toString())) {
                        // The change is applied together with the faction's standing from the
                        // registry, so FactionReputationState can use that faction's rules.
                        FactionReputationState.get(player.server).adjust(player.getUUID(), faction,
                                factions.standing(faction), reward.get("amount").getAsInt());
                    }
                }
                case "effect" -> BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse(
                        reward.get("effect").getAsString())).ifPresent(holder -> player.addEffect(new MobEffectInstance(
                                holder, reward.get("duration_ticks").getAsInt(),
                                reward.has("amplifier") ? reward.get("amplifier").getAsInt() : 0)));
                // The command runs as the player's command source raised to permission level 2
                // with output suppressed. String.replace swaps every {player} for the profile
                // name, so "say {player} {player}" names the player twice.
                case "command" -> player.server.getCommands().performPrefixedCommand(
                        player.createCommandSourceStack().withPermission(2).withSuppressedOutput(),
                        reward.get("command").getAsString().replace("{player}", player.getGameProfile().getName()));
                // Only reachable when apply gets an array that never went through validate.
                default -> throw new IllegalArgumentException("Unvalidated encounter reward");
            }
        }
    }

    /** Applies rewards to a player who may be offline. Online players get every reward; offline players only
     * receive reputation rewards. */
    static void apply(MinecraftServer server, UUID playerId, JsonElement raw) {
        // A null id grants nothing, not even reputation.
        if (playerId == null) {
            return;
        }
        ServerPlayer online = server.getPlayerList().getPlayer(playerId);
        if (online != null) {
            apply(online, raw);
            return;
        }
        // With no faction registry, reputation cannot be resolved, so an offline player receives
        // nothing.
        FactionRegistry factions = AmbushRuntime.factions();
        if (factions == null) {
            return;
        }
        for (JsonElement element : raw.getAsJsonArray()) {
            JsonObject reward = element.getAsJsonObject();
            if (!"reputation".equals(reward.get("type").getAsString())) {
                continue;
            }
            ResourceLocation faction = ResourceLocation.parse(reward.get("faction").getAsString());
            // Same registry check as the online path, so an offline player never gains reputation
            // with an unknown faction.
            if (factions.factionIds().contains(faction.toString())) {
                FactionReputationState.get(server).adjust(playerId, faction, factions.standing(faction),
                        reward.get("amount").getAsInt());
            }
        }
    }
}
