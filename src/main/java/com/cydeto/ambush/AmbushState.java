package com.cydeto.ambush;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * World save data for ambush state, kept once per server. Most maps are keyed by player UUID and
 * then by a string id.
 */
final class AmbushState extends SavedData {
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> counters = new HashMap<>();
    private final Map<UUID, Map<String, Integer>> chanceFailures = new HashMap<>();
    private final Map<UUID, Map<String, Double>> unlockProgress = new HashMap<>();
    private final Map<UUID, Map<String, Set<String>>> unlockEntityRequirements = new HashMap<>();
    private final Map<UUID, Map<String, Long>> unlockWindowStarts = new HashMap<>();
    private final Map<UUID, Map<String, Long>> unlockedAt = new HashMap<>();
    private final Map<UUID, Map<String, Long>> unlockActivatedAt = new HashMap<>();
    private final Map<UUID, Set<String>> completedUnlocks = new HashMap<>();
    private final Set<UUID> alwaysPlayers = new HashSet<>();
    private long encounterGeneration;
    private boolean naturalSpawningEnabled = true;
    private double naturalRateMultiplier = 1.0;
    private final Set<String> disabledAmbushes = new HashSet<>();

    /**
     * Always stored in the overworld's data storage under "ambush_state", so every dimension
     * shares one instance.
     */
    static AmbushState get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(AmbushState::new, AmbushState::load, null), "ambush_state");
    }

    static AmbushState load(CompoundTag tag, HolderLookup.Provider provider) {
        AmbushState state = new AmbushState();
        // A missing key reads as 0.
        state.encounterGeneration = tag.getLong("encounter_generation");
        // An absent key means enabled. A plain getBoolean would read a missing key as false.
        state.naturalSpawningEnabled = !tag.contains("natural_spawning_enabled") || tag.getBoolean("natural_spawning_enabled");
        double loadedNaturalRate = tag.contains("natural_rate_multiplier") ? tag.getDouble("natural_rate_multiplier") : 1.0;
        // Uses the same rule as setNaturalRateMultiplier: non-finite values fall back to 1.0, and
        // others are clamped to 0.1..20.0.
        state.naturalRateMultiplier = Double.isFinite(loadedNaturalRate)
                ? Mth.clamp(loadedNaturalRate, 0.1, 20.0) : 1.0;
        for (Tag value : tag.getList("disabled_ambushes", Tag.TAG_STRING)) {
            state.disabledAmbushes.add(value.getAsString());
        }
        ListTag players = tag.getList("players", Tag.TAG_COMPOUND);
        for (Tag raw : players) {
            // getList with TAG_COMPOUND yields only compound elements, so this cast holds.
            CompoundTag player = (CompoundTag) raw;
            UUID id;
            try {
                // A player entry whose uuid does not parse is skipped whole.
                id = UUID.fromString(player.getString("uuid"));
            } catch (IllegalArgumentException invalid) {
                continue;
            }
            if (player.getBoolean("always")) {
                state.alwaysPlayers.add(id);
            }
            // The accessors create empty maps, so every loaded player gets an entry in every map,
            // even if it is empty.
            loadLongMap(player.getCompound("cooldowns"), state.cooldowns(id));
            loadIntMap(player.getCompound("counters"), state.counters(id));
            loadIntMap(player.getCompound("chance_failures"), state.chanceFailures(id));
            loadDoubleMap(player.getCompound("unlock_progress"), state.unlockProgress(id));
            loadRequirementSets(player.getCompound("unlock_entity_requirements"), state.unlockEntityRequirements(id));
            loadLongMap(player.getCompound("unlock_window_starts"), state.unlockWindowStarts(id));
            loadLongMap(player.getCompound("unlocked_at"), state.unlockedAt(id));
            loadLongMap(player.getCompound("unlock_activated_at"), state.unlockActivatedAt(id));
            ListTag completed = player.getList("completed_unlocks", Tag.TAG_STRING);
            for (Tag value : completed) {
                state.completedUnlocks(id).add(value.getAsString());
            }
        }
        return state;
    }

    private static void loadIntMap(CompoundTag source, Map<String, Integer> target) {
        for (String key : source.getAllKeys()) {
            target.put(key, source.getInt(key));
        }
    }

    private static void loadLongMap(CompoundTag source, Map<String, Long> target) {
        for (String key : source.getAllKeys()) {
            target.put(key, source.getLong(key));
        }
    }

    private static void loadDoubleMap(CompoundTag source, Map<String, Double> target) {
        for (String key : source.getAllKeys()) {
            // Entries not stored as doubles are dropped.
            if (source.getTagType(key) == Tag.TAG_DOUBLE) target.put(key, source.getDouble(key));
        }
    }

    private static void loadRequirementSets(CompoundTag source, Map<String, Set<String>> target) {
        for (String unlockId : source.getAllKeys()) {
            CompoundTag seen = source.getCompound(unlockId);
            Set<String> values = new HashSet<>();
            // Only selectors stored as true are kept. An unlock left with none is not recorded.
            for (String selector : seen.getAllKeys()) if (seen.getBoolean(selector)) values.add(selector);
            if (!values.isEmpty()) target.put(unlockId, values);
        }
    }

    /**
     * Each accessor creates and keeps an empty map on first use. Callers change the returned map
     * directly and must call saveState for the change to be written.
     */
    Map<String, Long> cooldowns(UUID id) {
        return cooldowns.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Integer> counters(UUID id) {
        return counters.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Integer> chanceFailures(UUID id) {
        return chanceFailures.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Double> unlockProgress(UUID id) {
        return unlockProgress.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Set<String>> unlockEntityRequirements(UUID id) {
        return unlockEntityRequirements.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Long> unlockWindowStarts(UUID id) {
        return unlockWindowStarts.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Long> unlockedAt(UUID id) {
        return unlockedAt.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Map<String, Long> unlockActivatedAt(UUID id) {
        return unlockActivatedAt.computeIfAbsent(id, ignored -> new HashMap<>());
    }

    Set<String> completedUnlocks(UUID id) {
        return completedUnlocks.computeIfAbsent(id, ignored -> new HashSet<>());
    }

    /**
     * Only marks the data dirty. The write happens when the world storage saves.
     */
    void saveState() {
        setDirty();
    }

    boolean always(UUID id) {
        return alwaysPlayers.contains(id);
    }

    /**
     * Returns the new state: true when the player was just added.
     */
    boolean toggleAlways(UUID id) {
        boolean enabled;
        if (alwaysPlayers.remove(id)) {
            enabled = false;
        } else {
            alwaysPlayers.add(id);
            enabled = true;
        }
        setDirty();
        return enabled;
    }

    boolean naturalSpawningEnabled() {
        return naturalSpawningEnabled;
    }

    double naturalRateMultiplier() {
        return naturalRateMultiplier;
    }

    void setNaturalRateMultiplier(double value) {
        // Values equal to the current rate return early, so the data is not marked dirty for a
        // no-op.
        double clamped = Double.isFinite(value) ? Mth.clamp(value, 0.1, 20.0) : 1.0;
        if (Double.compare(naturalRateMultiplier, clamped) == 0) return;
        naturalRateMultiplier = clamped;
        saveState();
    }

    /**
     * Rescales the remaining wait of active natural cooldowns when the rate changes. Example: 600
     * ticks left, rate 1.0 -> 2.0 gives factor 0.5, so 300 ticks. A null group set, or a rate that
     * is non-finite or <= 0, does nothing.
     */
    void rescaleNaturalCooldowns(Set<String> naturalCooldownGroups, long gameTime,
                                 double oldRate, double newRate) {
        if (naturalCooldownGroups == null || !Double.isFinite(oldRate) || oldRate <= 0.0
                || !Double.isFinite(newRate) || newRate <= 0.0) return;
        double factor = oldRate / newRate;
        boolean changed = false;
        for (Map<String, Long> playerCooldowns : cooldowns.values()) {
            for (String group : naturalCooldownGroups) {
                Long expires = playerCooldowns.get(group);
                // Missing or already expired cooldowns are left as they are.
                if (expires == null || expires <= gameTime) continue;
                long remaining = expires - gameTime;
                // The result is at least 1 tick, so rescaling never ends a running cooldown at
                // once.
                long scaled = Math.max(1L, Math.round(remaining * factor));
                playerCooldowns.put(group, gameTime + scaled);
                changed = true;
            }
            // Only setValue is used while iterating, so the map is never structurally changed
            // during the loop.
            for (Map.Entry<String, Long> entry : playerCooldowns.entrySet()) {
                String key = entry.getKey();
                String suffix = naturalAirshipTimerSuffix(key);
                if (suffix == null) continue;

                // These timers are set on the matching active-tick count, not
                // game time: rescale only the wait beyond it; the count stays.
                String prefix = key.substring(0, key.length() - suffix.length());
                // A missing active count counts as 0, so the timer is then rescaled as a whole.
                long active = playerCooldowns.getOrDefault(prefix + ":active", 0L);
                long expires = entry.getValue();
                // Timers already reached by the active count are left alone.
                if (expires <= active) continue;
                long scaled = Math.max(1L, Math.round((expires - active) * factor));
                entry.setValue(active + scaled);
                changed = true;
            }
        }
        if (changed) saveState();
    }

    /**
     * Returns the timer suffix only for keys with the airship prefix. Example:
     * "__natural_airship:x:retry" yields ":retry", and its count key is
     * "__natural_airship:x:active".
     */
    private static String naturalAirshipTimerSuffix(String key) {
        if (key == null || !key.startsWith("__natural_airship:")) return null;
        for (String suffix : new String[]{":due", ":retry", ":followup_due", ":followup_retry"}) {
            if (key.endsWith(suffix)) return suffix;
        }
        return null;
    }

    boolean toggleNaturalSpawning() {
        naturalSpawningEnabled = !naturalSpawningEnabled;
        setDirty();
        return naturalSpawningEnabled;
    }

    /**
     * Both the global switch and the per-id switch must allow spawning.
     */
    boolean spawningEnabled(String id) {
        return naturalSpawningEnabled && !disabledAmbushes.contains(id);
    }

    boolean toggleAmbushSpawning(String id) {
        // A disabled id gets re-enabled and any other id gets disabled. The returned value is the
        // new state.
        boolean enabled = disabledAmbushes.contains(id);
        setAmbushSpawning(id, enabled);
        return enabled;
    }

    /**
     * Sets whether an ambush may spawn. Returns true only when the stored
     * state changed.
     */
    boolean setAmbushSpawning(String id, boolean enabled) {
        boolean changed = enabled ? disabledAmbushes.remove(id) : disabledAmbushes.add(id);
        if (changed) setDirty();
        return changed;
    }

    Set<String> disabledAmbushes() {
        // Returns a copy, so callers cannot change the stored set.
        return Set.copyOf(disabledAmbushes);
    }

    long encounterGeneration() {
        return encounterGeneration;
    }

    /**
     * The counter is persisted. On fresh state the first call returns 1.
     */
    long advanceEncounterGeneration() {
        encounterGeneration++;
        setDirty();
        return encounterGeneration;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putLong("encounter_generation", encounterGeneration);
        tag.putBoolean("natural_spawning_enabled", naturalSpawningEnabled);
        tag.putDouble("natural_rate_multiplier", naturalRateMultiplier);
        ListTag disabled = new ListTag();
        for (String id : disabledAmbushes) {
            disabled.add(StringTag.valueOf(id));
        }
        tag.put("disabled_ambushes", disabled);
        ListTag players = new ListTag();
        // Union of the keys of every map, so a player present in any map is written. Because the
        // accessors create empty maps, players whose maps are all empty are saved too.
        Set<UUID> ids = new HashSet<>(cooldowns.keySet());
        ids.addAll(counters.keySet());
        ids.addAll(chanceFailures.keySet());
        ids.addAll(unlockProgress.keySet());
        ids.addAll(unlockEntityRequirements.keySet());
        ids.addAll(unlockWindowStarts.keySet());
        ids.addAll(unlockedAt.keySet());
        ids.addAll(unlockActivatedAt.keySet());
        ids.addAll(completedUnlocks.keySet());
        ids.addAll(alwaysPlayers);
        for (UUID id : ids) {
            CompoundTag player = new CompoundTag();
            player.putString("uuid", id.toString());
            player.putBoolean("always", alwaysPlayers.contains(id));
            player.put("cooldowns", longMap(cooldowns.getOrDefault(id, Map.of())));
            player.put("counters", intMap(counters.getOrDefault(id, Map.of())));
            player.put("chance_failures", intMap(chanceFailures.getOrDefault(id, Map.of())));
            player.put("unlock_progress", doubleMap(unlockProgress.getOrDefault(id, Map.of())));
            player.put("unlock_entity_requirements", requirementSets(unlockEntityRequirements.getOrDefault(id, Map.of())));
            player.put("unlock_window_starts", longMap(unlockWindowStarts.getOrDefault(id, Map.of())));
            player.put("unlocked_at", longMap(unlockedAt.getOrDefault(id, Map.of())));
            player.put("unlock_activated_at", longMap(unlockActivatedAt.getOrDefault(id, Map.of())));
            ListTag completed = new ListTag();
            for (String value : completedUnlocks.getOrDefault(id, Set.of())) {
                completed.add(StringTag.valueOf(value));
            }
            player.put("completed_unlocks", completed);
            players.add(player);
        }
        tag.put("players", players);
        return tag;
    }

    private static CompoundTag intMap(Map<String, Integer> source) {
        CompoundTag result = new CompoundTag();
        source.forEach(result::putInt);
        return result;
    }

    private static CompoundTag longMap(Map<String, Long> source) {
        CompoundTag result = new CompoundTag();
        source.forEach(result::putLong);
        return result;
    }

    private static CompoundTag doubleMap(Map<String, Double> source) {
        CompoundTag result = new CompoundTag();
        source.forEach(result::putDouble);
        return result;
    }

    /**
     * Each selector is written as true, which matches loadRequirementSets. An empty set becomes an
     * empty compound and is dropped on load.
     */
    private static CompoundTag requirementSets(Map<String, Set<String>> source) {
        CompoundTag result = new CompoundTag();
        source.forEach((unlockId, selectors) -> {
            CompoundTag seen = new CompoundTag();
            selectors.forEach(selector -> seen.putBoolean(selector, true));
            result.put(unlockId, seen);
        });
        return result;
    }
}
