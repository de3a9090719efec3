/*
 * Adds ambush reinforcements to vanilla raids. When a raider joins a server level, its wave is
 * queued, and after a short settling delay it is evaluated once against each registered ambush
 * definition whose trigger type is vanilla_raid_wave. onRaiderJoin records the raid in TRACKED and
 * schedules the wave in PENDING_WAVES. onServerTick drains due entries into evaluateWave, which
 * marks the wave in PROCESSED_WAVES and calls tryDefinition for each matching definition.
 * tryDefinition applies per-raid caps, omen and final-wave rules and a random roll, then counts
 * successes in SPAWNED. Once a raid stops, forgetFinishedRaids drops its entries from all four
 * collections, and reset clears them wholesale.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class VanillaRaidTrigger {
    // Delay between a raider joining and its wave being evaluated.
    private static final long RAID_WAVE_SETTLE_TICKS = 20L;

    /**
     * Clears every tracking collection together, so no pending wave, processed mark or spawn count
     * survives a reset.
     */
    static void reset() {
        PROCESSED_WAVES.clear();
        PENDING_WAVES.clear();
        SPAWNED.clear();
        TRACKED.clear();
    }

    /**
     * Pairs the dimension with the raid id, so equal ids in different dimensions stay distinct.
     */
    private record RaidKey(ResourceKey<Level> dimension, int raidId) {}
    private record RaidWaveKey(RaidKey raid, int wave) {}
    /**
     * Keeps the Raid object so evaluateWave can re-check isStopped when the entry comes due.
     */
    private record PendingWave(Raid raid, long dueTick) {}

    /**
     * Waves already evaluated; the add() call in evaluateWave doubles as the once-only guard.
     */
    private static final Set<RaidWaveKey> PROCESSED_WAVES = new HashSet<>();
    private static final Map<RaidWaveKey, PendingWave> PENDING_WAVES = new HashMap<>();
    /**
     * Per raid, how many times each definition id has triggered, checked against maximum_per_raid.
     */
    private static final Map<RaidKey, Map<String, Integer>> SPAWNED = new HashMap<>();
    /**
     * Raids seen by onRaiderJoin, polled by forgetFinishedRaids to find the ones that have
     * stopped.
     */
    private static final Map<RaidKey, Raid> TRACKED = new HashMap<>();

    private VanillaRaidTrigger() {}

    @SubscribeEvent
    public static void onRaiderJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof Raider raider)) {
            return;
        }
        Raid raid = raider.getCurrentRaid();
        if (raid == null || raid.isStopped()) {
            return;
        }
        if (!(raider.level() instanceof ServerLevel raiderLevel)) {
            return;
        }
        // Without a registry the join is ignored rather than queued; a later raider of the same
        // wave can still queue it.
        if (AmbushRuntime.registry() == null) {
            return;
        }
        // A non-positive raider wave falls back to the raid's spawned-group count, e.g. getWave()
        // 0 with 3 groups spawned is treated as wave 3; if both are non-positive the raider is
        // skipped.
        int wave = raider.getWave();
        if (wave <= 0) {
            wave = raid.getGroupsSpawned();
        }
        if (wave <= 0) {
            return;
        }
        RaidKey raidKey = new RaidKey(raiderLevel.dimension(), raid.getId());
        RaidWaveKey waveKey = new RaidWaveKey(raidKey, wave);
        // Registered before the dedupe checks so that repeat raiders keep the raid tracked;
        // forgetFinishedRaids then prunes stopped raids.
        TRACKED.put(raidKey, raid);
        forgetFinishedRaids();
        if (PROCESSED_WAVES.contains(waveKey)) {
            return;
        }
        // A wave is queued once per key, so later raiders of the same wave don't push its due tick
        // back.
        if (PENDING_WAVES.containsKey(waveKey)) {
            return;
        }
        // Uses the overworld clock whatever the raid's dimension, matching the clock onServerTick
        // compares against.
        long now = raiderLevel.getServer().overworld().getGameTime();
        PENDING_WAVES.put(waveKey, new PendingWave(raid, now + RAID_WAVE_SETTLE_TICKS));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        long now = server.overworld().getGameTime();
        // Due keys are collected first and removed afterwards, because evaluateWave may put
        // entries back into PENDING_WAVES, and changing a HashMap while iterating its entry set
        // throws ConcurrentModificationException.
        List<RaidWaveKey> ready = new ArrayList<>();
        for (Map.Entry<RaidWaveKey, PendingWave> entry : PENDING_WAVES.entrySet()) {
            if (entry.getValue().dueTick() <= now) {
                ready.add(entry.getKey());
            }
        }
        for (RaidWaveKey waveKey : ready) {
            PendingWave pending = PENDING_WAVES.remove(waveKey);
            if (pending == null) continue;
            evaluateWave(server, waveKey, pending.raid());
        }
        // Pruning here also cleans up raids that stopped without any new raider joining.
        forgetFinishedRaids();
    }

    /**
     * Stopped raids and unloaded dimensions drop the wave silently, while a missing registry
     * requeues it without marking it processed.
     */
    private static void evaluateWave(MinecraftServer server, RaidWaveKey waveKey, Raid raid) {
        if (raid == null || raid.isStopped()) {
            return;
        }
        ServerLevel level = server.getLevel(waveKey.raid().dimension());
        if (level == null) {
            return;
        }
        AmbushRegistry registry = AmbushRuntime.registry();
        if (registry == null) {
            // No registry yet; retry the wave later.
            long retryAt = server.overworld().getGameTime() + RAID_WAVE_SETTLE_TICKS;
            PENDING_WAVES.put(waveKey, new PendingWave(raid, retryAt));
            return;
        }
        // The mark is set before the definitions loop, so the wave is never evaluated twice, even
        // when no trigger succeeds.
        if (!PROCESSED_WAVES.add(waveKey)) {
            return;
        }
        int wave = waveKey.wave();
        // Each matching definition gets its own independent roll, so one wave can trigger several
        // ambushes.
        for (AmbushDefinition definition : registry.all()) {
            JsonObject raw = definition.raw();
            if (!raw.has("trigger") || !raw.get("trigger").isJsonObject()) {
                continue;
            }
            JsonObject trigger = raw.getAsJsonObject("trigger");
            if (!"vanilla_raid_wave".equals(text(trigger, "type", ""))) {
                continue;
            }
            tryDefinition(level, raid, waveKey.raid(), wave, definition, trigger);
        }
    }

    private static void tryDefinition(ServerLevel level, Raid raid, RaidKey raidKey, int wave, AmbushDefinition definition, JsonObject trigger) {
        // Defaults to 1; a value of 0, or a negative one clamped to 0, means unlimited.
        int maximumPerRaid = Math.max(0, integer(trigger, "maximum_per_raid", 1));
        int spawned = SPAWNED.getOrDefault(raidKey, Map.of()).getOrDefault(definition.id(), 0);
        if (maximumPerRaid > 0 && spawned >= maximumPerRaid) {
            return;
        }
        // A wave counts as final once its number reaches the group count for the current
        // difficulty, e.g. with 5 groups, waves 5 and above are final.
        boolean finalWave = wave >= raid.getNumGroups(level.getDifficulty());
        int omenLevel = omenLevel(raid);
        int minimumOmenLevel = Math.max(0, integer(trigger, "minimum_omen_level", 0));
        if (omenLevel < minimumOmenLevel) {
            return;
        }
        // chance_per_wave is clamped to 0..1 and defaults to 0.10; final_wave_chance defaults to
        // that clamped value and is only clamped when it is used.
        double chance = Math.max(0.0, Math.min(1.0, number(trigger, "chance_per_wave", 0.10D)));
        double finalWaveChance = number(trigger, "final_wave_chance", chance);
        // A matching omen tier overrides both values, each falling back to the trigger-level
        // value, e.g. trigger chance 0.1 with tier chance 0.4 gives 0.4.
        JsonObject omenTier = omenTier(trigger, omenLevel);
        if (omenTier != null) {
            chance = Math.max(0.0, Math.min(1.0, number(omenTier, "chance_per_wave", chance)));
            finalWaveChance = number(omenTier, "final_wave_chance", finalWaveChance);
        }
        String finalWaveRequiredEntity = text(trigger, "final_wave_requires_entity", "");
        // On the final wave, the final chance replaces the normal one only if
        // final_wave_requires_entity is blank or that entity is alive in the raid; otherwise the
        // normal chance stays.
        if (finalWave) {
            boolean finalRequirementSatisfied = finalWaveRequiredEntity.isBlank()
                    || raidHasEntity(level, raid, finalWaveRequiredEntity);
            if (finalRequirementSatisfied) {
                chance = Math.max(0.0, Math.min(1.0, finalWaveChance));
            }
        }
        // The ambush goes to the non-spectator player nearest the raid centre; with none, nothing
        // happens and the cap is left untouched.
        ServerPlayer player = nearestPlayer(level, raid.getCenter());
        if (player == null) {
            return;
        }
        if (!AmbushRuntime.raidEligible(player, definition)) {
            return;
        }
        if (chance <= 0.0) {
            return;
        }
        // nextDouble lies in [0,1), so a chance of 1.0 always passes, and 0.25 passes when the
        // draw is at most 0.25.
        if (level.getRandom().nextDouble() > chance) {
            return;
        }
        // Only a successful trigger increments the per-raid count.
        if (!AmbushRuntime.triggerRaid(player, definition)) {
            return;
        }
        SPAWNED.computeIfAbsent(raidKey, ignored -> new HashMap<>()).put(definition.id(), spawned + 1);
        Ambush.debug(
                "Vanilla raid reinforcement spawned: id={} raid={} wave={}/{} final={} omen={} chance={} player={}",
                definition.id(),
                raidKey.raidId(),
                wave,
                raid.getNumGroups(level.getDifficulty()),
                finalWave,
                omenLevel,
                String.format("%.2f", chance),
                player.getGameProfile().getName()
        );
    }

    /**
     * Picks the tier with the highest minimum_level (default 1) not above omenLevel, e.g. tiers 1,
     * 3 and 5 with omen 4 select tier 3. Returns null at omen 0 or below, with no array, or when
     * no tier qualifies. Non-object entries are ignored, and on equal minimums the first tier
     * wins.
     */
    private static JsonObject omenTier(JsonObject trigger, int omenLevel) {
        if (omenLevel <= 0 || !trigger.has("omen_level_chances") || !trigger.get("omen_level_chances").isJsonArray()) {
            return null;
        }
        JsonObject best = null;
        int bestLevel = Integer.MIN_VALUE;
        for (JsonElement raw : trigger.getAsJsonArray("omen_level_chances")) {
            if (!raw.isJsonObject()) {
                continue;
            }
            JsonObject tier = raw.getAsJsonObject();
            int minimum = integer(tier, "minimum_level", 1);
            if (omenLevel >= minimum && minimum > bestLevel) {
                best = tier;
                bestLevel = minimum;
            }
        }
        return best;
    }

    private static int omenLevel(Raid raid) {
        return raid.getRaidOmenLevel();
    }

    /**
     * Searches a box 96 blocks around the raid centre for a living member of this raid with the
     * given id; members outside the box are not found. Evokers use a dedicated Evoker lookup, and
     * other ids are compared with each Raider's registry key string, such as minecraft:pillager.
     */
    private static boolean raidHasEntity(ServerLevel level, Raid raid, String entityId) {
        if ("minecraft:evoker".equals(entityId)) {
            AABB box = new AABB(raid.getCenter()).inflate(96.0D);
            for (Evoker evoker : level.getEntitiesOfClass(Evoker.class, box)) {
                if (evoker.isAlive() && evoker.getCurrentRaid() == raid) {
                    return true;
                }
            }
            return false;
        }
        AABB box = new AABB(raid.getCenter()).inflate(96.0D);
        for (Raider candidate : level.getEntitiesOfClass(Raider.class, box)) {
            if (candidate.getCurrentRaid() == raid && candidate.isAlive()
                    && entityId.equals(BuiltInRegistries.ENTITY_TYPE.getKey(candidate.getType()).toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares squared distances, which order the same as real ones; ties keep the first player
     * found, and null is returned when only spectators or no players are present.
     */
    private static ServerPlayer nearestPlayer(ServerLevel level, BlockPos centre) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer candidate : level.players()) {
            if (candidate.isSpectator()) {
                continue;
            }
            double distance = candidate.blockPosition().distSqr(centre);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Keys are gathered into a list first so TRACKED can be modified afterwards; every collection
     * then drops all entries for each stopped raid, which keeps processed waves from piling up.
     */
    private static void forgetFinishedRaids() {
        List<RaidKey> finished = TRACKED.entrySet().stream()
                .filter(entry -> entry.getValue() == null || entry.getValue().isStopped())
                .map(Map.Entry::getKey)
                .toList();
        if (finished.isEmpty()) {
            return;
        }
        for (RaidKey raidKey : finished) {
            TRACKED.remove(raidKey);
            SPAWNED.remove(raidKey);
            PROCESSED_WAVES.removeIf(waveKey -> waveKey.raid().equals(raidKey));
            PENDING_WAVES.keySet().removeIf(waveKey -> waveKey.raid().equals(raidKey));
        }
    }

    /**
     * Each reader returns the fallback when the key is absent or not a primitive; a primitive that
     * Gson cannot convert, such as text read as a number, throws instead.
     */
    private static String text(JsonObject object, String key, String fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : fallback;
    }

    private static int integer(JsonObject object, String key, int fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
    }

    private static double number(JsonObject object, String key, double fallback) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsDouble() : fallback;
    }
}
