package com.cydeto.ambush;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-player tracked-faction reputation, plus which attitude transition bonuses
 * have already been granted — each is granted once per faction and attitude, which
 * cannot be recomputed from the current number since it goes both up and down.
 */
final class FactionReputationState extends SavedData {

    /**
     * The saved-data name under which this state is stored. Renaming it would orphan existing
     * saves.
     */
    private static final String DATA_NAME = "ambush_faction_reputation";

    /** playerUUID -> factionId -> reputation. Absent means the faction's start value. */
    private final Map<UUID, Map<ResourceLocation, Integer>> reputation = new LinkedHashMap<>();
    /** playerUUID -> faction|attitude entries that have already granted their bonus. */
    private final Map<UUID, Set<String>> claimedTransitionBonuses = new HashMap<>();

    /** Claims a transition bonus. Returns false if it was already granted. */
    boolean claimTransitionBonus(UUID playerId, ResourceLocation faction,
                                 FactionStanding.Attitude attitude) {
        // Missing arguments grant no bonus and record nothing.
        if (playerId == null || faction == null || attitude == null) {
            return false;
        }
        boolean added = claimedTransitionBonuses
                .computeIfAbsent(playerId, ignored -> new HashSet<>())
                .add(faction + "|" + attitude.name());
        // Only a new claim marks the data for saving.
        if (added) {
            setDirty();
        }
        return added;
    }

    static FactionReputationState get(MinecraftServer server) {
        // Kept in the overworld's storage, so there is one instance per server.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FactionReputationState::new, FactionReputationState::load, null),
                DATA_NAME);
    }

    static FactionReputationState load(CompoundTag root, HolderLookup.Provider provider) {
        FactionReputationState state = new FactionReputationState();
        // Bonus claims share the root tag with the player UUID keys. The player loop below skips
        // this key.
        CompoundTag transitionRoot = root.getCompound("TransitionBonuses");
        for (String playerKey : transitionRoot.getAllKeys()) {
            try {
                UUID playerId = UUID.fromString(playerKey);
                CompoundTag playerTag = transitionRoot.getCompound(playerKey);
                Set<String> claimed = new HashSet<>();
                for (String transition : playerTag.getAllKeys()) {
                    // Only true entries count as claimed.
                    if (playerTag.getBoolean(transition)) {
                        claimed.add(transition);
                    }
                }
                state.claimedTransitionBonuses.put(playerId, claimed);
            } catch (IllegalArgumentException ignored) {
                // A malformed player key is skipped rather than failing the load.
            }
        }
        for (String rawPlayer : root.getAllKeys()) {
            if ("TransitionBonuses".equals(rawPlayer)) {
                continue;
            }
            UUID player;
            try {
                player = UUID.fromString(rawPlayer);
            } catch (IllegalArgumentException notAPlayer) {
                continue;
            }
            CompoundTag factions = root.getCompound(rawPlayer);
            Map<ResourceLocation, Integer> perFaction = new LinkedHashMap<>();
            for (String rawFaction : factions.getAllKeys()) {
                try {
                    perFaction.put(ResourceLocation.parse(rawFaction), factions.getInt(rawFaction));
                } catch (RuntimeException ignored) {
                    // One bad key is not a reason to lose the rest of someone's relationships.
                }
            }
            // Players with no readable faction values are not kept.
            if (!perFaction.isEmpty()) {
                state.reputation.put(player, perFaction);
            }
        }
        return state;
    }

    /** The player's reputation with {@code faction}, defaulting to its start value. */
    int reputation(UUID player, ResourceLocation faction, FactionStanding standing) {
        Map<ResourceLocation, Integer> perFaction = reputation.get(player);
        Integer stored = perFaction == null ? null : perFaction.get(faction);
        // The start value is returned as configured, without clamping.
        return stored != null ? stored : standing.start();
    }

    /**
     * Adds {@code delta}, clamps, and records it. Returns the new value. A zero delta
     * is a no-op, so authors can leave a rule at 0 without it dirtying world data.
     */
    int adjust(UUID player, ResourceLocation faction, FactionStanding standing, int delta) {
        if (delta == 0) {
            return reputation(player, faction, standing);
        }
        // Clamped after adding. For example, with maximum 2000, 1990 + 50 stores 2000.
        int updated = standing.clamp(reputation(player, faction, standing) + delta);
        reputation.computeIfAbsent(player, ignored -> new LinkedHashMap<>()).put(faction, updated);
        setDirty();
        return updated;
    }

    Map<ResourceLocation, Integer> all(UUID player) {
        // Returns the stored map itself, or an immutable empty map for an unknown player.
        return reputation.getOrDefault(player, Map.of());
    }

    /**
     * Only reputation is removed. Claimed transition bonuses stay, so they are not paid again.
     */
    void clear(ServerPlayer player) {
        if (reputation.remove(player.getUUID()) != null) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        for (Map.Entry<UUID, Map<ResourceLocation, Integer>> player : reputation.entrySet()) {
            CompoundTag factions = new CompoundTag();
            for (Map.Entry<ResourceLocation, Integer> entry : player.getValue().entrySet()) {
                factions.putInt(entry.getKey().toString(), entry.getValue());
            }
            root.put(player.getKey().toString(), factions);
        }
        CompoundTag transitionRoot = new CompoundTag();
        for (Map.Entry<UUID, Set<String>> player : claimedTransitionBonuses.entrySet()) {
            CompoundTag playerTag = new CompoundTag();
            for (String key : player.getValue()) {
                playerTag.putBoolean(key, true);
            }
            transitionRoot.put(player.getKey().toString(), playerTag);
        }
        // Written under a reserved key that load skips when reading players.
        root.put("TransitionBonuses", transitionRoot);
        return root;
    }
}
