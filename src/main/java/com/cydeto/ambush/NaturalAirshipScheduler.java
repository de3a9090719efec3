/*
 * Schedules natural airship encounters for each player from the primary curve document. tickPlayer
 * advances a per-player counter kept in AmbushState cooldown maps, and when that player's due
 * count is reached it asks select for an encounter and AmbushRuntime to spawn it. select filters
 * the registry's managed interval encounters by curve, eligibility, unlocks, progression and
 * faction attitude, then draws a pool, a threat tier and an encounter by weight. After a spawn,
 * the next due count is drawn from a time window and copied to nearby players, and a chained
 * follow-up may be scheduled under its own keys, which holds back the normal schedule until that
 * follow-up spawns. All schedule state is string-keyed longs per player, persisted through
 * state.saveState().
 */
package com.cydeto.ambush;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;

final class NaturalAirshipScheduler {
    /**
     * Key in a definition's raw JSON whose object value marks the encounter as natural and carries
     * its curve, pool, tier, weight, budget, attitude and follow-up settings.
     */
    private static final String META_KEY = "natural_airship";

    /**
     * Collaborators: the runtime spawns and checks base eligibility, the registry lists
     * encounters, the faction registry supplies standing and attitude, and the curve registry
     * supplies the primary curve.
     */
    private final AmbushRuntime runtime; private final AmbushRegistry registry; private final FactionRegistry factions; private final NaturalAirshipCurveRegistry curves;
    NaturalAirshipScheduler(AmbushRuntime runtime, AmbushRegistry registry, FactionRegistry factions, NaturalAirshipCurveRegistry curves) { this.runtime = runtime; this.registry = registry; this.factions = factions; this.curves = curves; }
    /**
     * Only definitions whose natural_airship value is a JSON object count; a missing key or a
     * non-object value leaves the encounter to other triggers.
     */
    static boolean managed(AmbushDefinition definition) { return definition != null && definition.raw().has(META_KEY) && definition.raw().get(META_KEY).isJsonObject(); }

    /**
     * Called per player; every decision is measured against the player's own ":active" counter
     * rather than world time, so counts only advance for players who pass the early checks.
     */
    void tickPlayer(ServerPlayer player) {
        if (player == null || player.isSpectator()) return;
        Optional<NaturalAirshipCurveRegistry.CurveDocument> optionalCurve = curves.primary();
        if (optionalCurve.isEmpty()) return;
        AmbushState state = AmbushState.get(player.server);
        if (!state.naturalSpawningEnabled()) return;
        NaturalAirshipCurveRegistry.CurveDocument document = optionalCurve.get(); JsonObject curve = document.data();
        String prefix = statePrefix(document.id()); Map<String, Long> cooldowns = state.cooldowns(player.getUUID());
        // The counter rises by one per call that gets this far, so spectators, missing curves and
        // disabled natural spawning all freeze it, and no schedule progresses for that player.
        long active = cooldowns.getOrDefault(prefix + ":active", 0L) + 1L; cooldowns.put(prefix + ":active", active);
        long followUpDue = cooldowns.getOrDefault(followUpDueKey(document.id()), 0L);
        if (active % 200L == 0L) state.saveState();
        // A follow-up due in the future holds back the normal schedule entirely; a value of 0
        // means no follow-up is pending.
        if (followUpDue > active) return;
        if (followUpDue > 0L && active >= followUpDue) {
            long retry = cooldowns.getOrDefault(followUpRetryKey(document.id()), 0L);
            // A failed follow-up attempt sets a retry count, and attempts wait until the counter
            // reaches it.
            if (active < retry) return;
            long now = player.server.overworld().getGameTime();
            Candidate followUpSelection = select(player, state, document, now);
            // The follow-up goes through the same select as a normal spawn, so it can pick any
            // eligible encounter, not only the source one.
            boolean followUpSpawned = followUpSelection != null && runtime.spawn(player, followUpSelection.definition(), false);
            if (!followUpSpawned) {
                // The retry interval is floored at 20 counts and defaults to 1200; the follow-up
                // due is left set, so the follow-up keeps retrying instead of being dropped.
                long retryTicks = Math.max(20L, longNumber(curve, "retry_interval_ticks", 1200L));
                cooldowns.put(followUpRetryKey(document.id()), active + retryTicks);
                if (followUpSelection == null && AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship follow-up pending: player={} curve={} depth={} retry_in_ticks={} rate_multiplier={}", player.getGameProfile().getName(), document.id(), cooldowns.getOrDefault(followUpDepthKey(document.id()), 0L), retryTicks, state.naturalRateMultiplier());
                state.saveState();
                return;
            }
            completeUnlockAfterSuccess(state, player, followUpSelection.definition());
            long nextDelay = sampleWindow(state, curve, followUpSelection.budget());
            // The normal schedule restarts from this spawn. Depth is read as at least 1 and
            // written back after only the due and retry keys are cleared, so the chain limit from
            // the root spawn still applies when maybeScheduleFollowUp decides whether another link
            // fits.
            cooldowns.put(prefix + ":due", active + nextDelay); cooldowns.put(prefix + ":retry", 0L); int followUpDepth = Math.max(1, Math.toIntExact(cooldowns.getOrDefault(followUpDepthKey(document.id()), 1L))); clearFollowUpDueOnly(document, cooldowns); cooldowns.put(followUpDepthKey(document.id()), (long) followUpDepth);
            maybeScheduleFollowUp(state, player, document, followUpSelection, active, cooldowns);
            // Nearby players, including this one, get their normal due moved to their own counter
            // plus nextDelay, and the others lose any pending follow-up chain.
            applySharedBudget(state, player, document, nextDelay); state.saveState();
            if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship follow-up spawned: player={} encounter={} depth={} next_normal_in_ticks={} rate_multiplier={}", player.getGameProfile().getName(), followUpSelection.definition().id(), followUpDepth, nextDelay, state.naturalRateMultiplier());
            return;
        }
        // The first time a curve is seen for a player, only a due count is drawn; nothing spawns
        // on this call.
        if (!cooldowns.containsKey(prefix + ":due")) {
            long delay = sampleWindow(state, curve, "normal"); cooldowns.put(prefix + ":due", active + delay); cooldowns.put(prefix + ":retry", 0L); state.saveState();
            if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship curve initialized: player={} curve={} active={} first_in_ticks={}", player.getGameProfile().getName(), document.id(), active, delay);
            return;
        }
        if (active % 200L == 0L) state.saveState();
        long due = cooldowns.getOrDefault(prefix + ":due", Long.MAX_VALUE);
        if (active < due) return;
        long retry = cooldowns.getOrDefault(prefix + ":retry", 0L);
        // After a failed attempt, the normal path waits for its retry count even though the due
        // count has passed.
        if (active < retry) return;
        long now = player.server.overworld().getGameTime();
        Candidate selection = select(player, state, document, now);
        if (selection == null) {
            // No eligible encounter: retry later, and push the same retry onto nearby players
            // whose own due has already passed so they do not all select at once.
            long retryTicks = Math.max(20L, longNumber(curve, "retry_interval_ticks", 1200L)); cooldowns.put(prefix + ":retry", active + retryTicks); sharePendingNormalRetry(state, player, document, retryTicks); state.saveState();
            if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship opportunity pending: player={} curve={} reason=no_eligible_encounter retry_in_ticks={}", player.getGameProfile().getName(), document.id(), retryTicks);
            return;
        }
        boolean spawned = runtime.spawn(player, selection.definition(), false);
        // A spawn failure only delays this player; nearby players are not affected.
        if (!spawned) {
            long retryTicks = Math.max(20L, longNumber(curve, "retry_interval_ticks", 1200L));
            cooldowns.put(prefix + ":retry", active + retryTicks); state.saveState();
            if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship opportunity retained: player={} encounter={} spawn_failed=true retry_in_ticks={}", player.getGameProfile().getName(), selection.definition().id(), retryTicks);
            return;
        }
        completeUnlockAfterSuccess(state, player, selection.definition());
        String budget = selection.budget();
        long nextDelay = sampleWindow(state, curve, budget);
        // The share radius is compared squared against distanceToSqr; with the default 384 that is
        // 147456. The boundary is inclusive, and the loop also covers the source player, who sits
        // at distance 0.
        double shareRadius = Math.max(0.0D, number(curve, "nearby_player_share_radius", 384.0D)); double shareRadiusSqr = shareRadius * shareRadius; int shared = 0;
        for (ServerPlayer nearby : player.server.getPlayerList().getPlayers()) {
            if (nearby.isSpectator() || nearby.serverLevel() != player.serverLevel() || nearby.distanceToSqr(player) > shareRadiusSqr) continue;
            Map<String, Long> shareCooldowns = state.cooldowns(nearby.getUUID());
            long nearbyActive = shareCooldowns.getOrDefault(prefix + ":active", 0L);
            // Each nearby player's due is relative to that player's own counter, so the shared
            // delay is added to their counter, not to the source's. The source keeps its chain so
            // the follow-up logic below can use it.
            shareCooldowns.put(prefix + ":due", nearbyActive + nextDelay); shareCooldowns.put(prefix + ":retry", 0L); if (nearby != player) clearFollowUp(document, shareCooldowns); shared++;
        }
        JsonObject resolvedFollowUp = resolvedFollowUp(document.data(), selection.metadata());
        // A root spawn starts a new chain: depth 0 and a chain limit from max_chain_depth, default
        // 1, clamped to 0 to 8. The encounter's follow_up overrides the curve's.
        int rootChainLimit = Math.max(0, Math.min(8, integer(resolvedFollowUp, "max_chain_depth", 1)));
        cooldowns.put(followUpDepthKey(document.id()), 0L); cooldowns.put(followUpChainLimitKey(document.id()), (long) rootChainLimit);
        maybeScheduleFollowUp(state, player, document, selection, active, cooldowns);
        state.saveState();
        if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship selected: player={} curve={} pool={} faction={} reputation={} attitude={} progression_stage={} tier={} encounter={} budget={} next_in_ticks={} shared_players={} rate_multiplier={}", player.getGameProfile().getName(), document.id(), selection.pool(), selection.faction() == null ? "none" : selection.faction(), selection.reputation(), selection.attitude(), selection.progressionStage(), selection.tier(), selection.definition().id(), budget, nextDelay, shared, state.naturalRateMultiplier());
    }

    /**
     * Returns null when no encounter can be chosen; both callers treat that as a reason to retry.
     */
    private Candidate select(ServerPlayer player, AmbushState state, NaturalAirshipCurveRegistry.CurveDocument document, long now) {
        // Live ships already at the per-player or global cap defer the opportunity before any
        // candidate work is done.
        if (!naturalShipBudgetAvailable(player)) {
            if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship opportunity deferred: player={} reason=active_ship_budget", player.getGameProfile().getName());
            return null;
        }
        int stage = progressionStage(player, document.data());
        List<Candidate> all = new ArrayList<>();
        for (AmbushDefinition definition : registry.all()) {
            if (!managed(definition)) continue; JsonObject meta = definition.raw().getAsJsonObject(META_KEY);
            ResourceLocation configuredCurve = parseId(text(meta, "curve", "ambush:default"));
            // An encounter without a curve field belongs to ambush:default. unlockEligible runs
            // last because it can record an activation time as a side effect.
            if (!document.id().equals(configuredCurve) || !"interval".equals(definition.trigger()) || !runtime.baseEligible(player, definition) || !unlockEligible(state, player, definition, now)) continue;
            // Encounters missing a pool or a threat tier are skipped rather than placed in an
            // empty-named group.
            String pool = text(meta, "pool", ""); String tier = text(meta, "threat_tier", ""); if (pool.isBlank() || tier.isBlank()) continue;
            int required = Math.max(0, integer(meta, "progression_stage", 0)); double weight = Math.max(0.0D, number(meta, "encounter_weight", 1.0D));
            // A candidate needs a required stage no higher than the player's stage and a positive
            // encounter weight; weights below zero clamp to 0 and are dropped.
            if (required > stage || weight <= 0.0D) continue;
            all.add(new Candidate(definition, meta, pool, tier, required, weight, text(meta, "budget", "normal"), null, 0, "none"));
        }
        if (all.isEmpty()) return null;
        JsonObject poolDefinitions = document.data().getAsJsonObject("pools");
        Map<String, List<Candidate>> byPool = new LinkedHashMap<>();
        // Only pools that the curve's "pools" object defines are kept; LinkedHashMap keeps
        // registry order for the weighted draws.
        for (Candidate candidate : all) { if (!poolDefinitions.has(candidate.pool())) continue; byPool.computeIfAbsent(candidate.pool(), key -> new ArrayList<>()).add(candidate); }
        List<PoolChoice> eligiblePools = new ArrayList<>();
        for (var poolEntry : byPool.entrySet()) {
            JsonObject definition = poolDefinitions.getAsJsonObject(poolEntry.getKey());
            ResourceLocation faction = definition.has("faction") ? parseId(definition.get("faction").getAsString()) : null;
            int reputation = 0; String attitude = "none"; int reputationForScaling = 0;
            if (faction != null) {
                // Reputation comes from the faction's stored standing and the attitude name is
                // lowercased to match attitudeAllowed.
                FactionStanding standing = factions.standing(faction); reputation = FactionReputationState.get(player.server).reputation(player.getUUID(), faction, standing); attitude = factions.attitude(player.server, player.getUUID(), faction).name().toLowerCase(Locale.ROOT);
                // The scaling score can differ from the displayed reputation. For example,
                // reputation 40 gives 40 in full mode, 0 in negative_only mode and 0 in none mode,
                // while -25 stays -25 in negative_only mode.
                reputationForScaling = switch (text(definition, "reputation_score_mode", "full")) { case "none" -> 0; case "negative_only" -> Math.min(0, reputation); default -> reputation; };
            }
            List<Candidate> attitudeEligible = new ArrayList<>();
            for (Candidate candidate : poolEntry.getValue()) {
                // A pool with no faction has attitude "none", so an encounter that lists attitudes
                // must include "none" to appear there.
                if (!attitudeAllowed(candidate.metadata(), attitude)) continue;
                attitudeEligible.add(new Candidate(candidate.definition(), candidate.metadata(), candidate.pool(), candidate.tier(), candidate.progressionStage(), candidate.encounterWeight(), candidate.budget(), faction, reputation, attitude));
            }
            if (attitudeEligible.isEmpty()) continue;
            // The band chosen by the scaling score multiplies the pool weight. For example, pool
            // weight 2 in a band with selection_multiplier 0.5 gives 1. No matching band means
            // multiplier 1.
            JsonObject band = reputationBand(document.data(), reputationForScaling); double multiplier = band == null ? 1.0D : Math.max(0.0D, number(band, "selection_multiplier", 1.0D));
            double weight = Math.max(0.0D, number(definition, "weight", 1.0D)) * multiplier; if (weight <= 0.0D) continue;
            eligiblePools.add(new PoolChoice(poolEntry.getKey(), definition, attitudeEligible, weight, faction, reputation, reputationForScaling, attitude, band));
        }
        PoolChoice chosenPool = choosePool(eligiblePools); if (chosenPool == null) return null;
        // Tier weights come from the progression profile with the largest numeric key not above
        // the player's stage; without one, nothing is selected.
        JsonObject tierWeights = progressionWeights(document.data(), stage); if (tierWeights == null) return null;
        JsonObject scaling = chosenPool.reputationBand() != null && chosenPool.reputationBand().has("tier_multipliers") && chosenPool.reputationBand().get("tier_multipliers").isJsonObject() ? chosenPool.reputationBand().getAsJsonObject("tier_multipliers") : null;
        Map<String, List<Candidate>> byTier = new LinkedHashMap<>();
        for (Candidate candidate : chosenPool.candidates()) byTier.computeIfAbsent(candidate.tier(), key -> new ArrayList<>()).add(candidate);
        List<String> tiers = new ArrayList<>(); List<Double> tierWeightValues = new ArrayList<>();
        for (var tierEntry : byTier.entrySet()) {
            String tier = tierEntry.getKey(); double base = tierWeights.has(tier) ? tierWeights.get(tier).getAsDouble() : 0.0D; if (base <= 0.0D) continue;
            // The band's tier_multipliers scale each tier's base weight. A tier missing from the
            // profile or scaled to 0 is left out of the draw.
            double multiplier = scaling != null && scaling.has(tier) ? scaling.get(tier).getAsDouble() : 1.0D; double weight = base * Math.max(0.0D, multiplier); if (weight <= 0.0D) continue;
            tiers.add(tier); tierWeightValues.add(weight);
        }
        // No tier has a positive weight for this stage: fall back to equal odds.
        if (tiers.isEmpty()) for (String tier : byTier.keySet()) { tiers.add(tier); tierWeightValues.add(1.0D); }
        // The draw is two-staged: first a tier by weight, then an encounter inside that tier by
        // its encounter_weight.
        int tierIndex = weightedIndex(tierWeightValues); if (tierIndex < 0) return null; String tier = tiers.get(tierIndex); List<Candidate> tierCandidates = byTier.get(tier);
        List<Double> encounterWeights = new ArrayList<>(); for (Candidate candidate : tierCandidates) encounterWeights.add(candidate.encounterWeight());
        int encounterIndex = weightedIndex(encounterWeights); if (encounterIndex < 0) return null; Candidate selected = tierCandidates.get(encounterIndex);
        // The returned candidate's progressionStage is the player's current stage, not the
        // encounter's required stage, and it carries the chosen pool's faction data for logging.
        return new Candidate(selected.definition(), selected.metadata(), selected.pool(), selected.tier(), stage, selected.encounterWeight(), selected.budget(), chosenPool.faction(), chosenPool.reputation(), chosenPool.attitude());
    }

    /**
     * Counts journal records that are not failed, captured, being cleaned up or terminating. It
     * stops as soon as either count reaches its limit. For example, with a per-player limit of 1,
     * the first live ship owned by this player returns false.
     */
    private static boolean naturalShipBudgetAvailable(ServerPlayer player) {
        if (player == null || player.server == null) return false;
        int perPlayerLimit = AmbushSafetyConfig.MAX_NATURAL_ACTIVE_SHIPS_PER_PLAYER.get();
        int globalLimit = AmbushSafetyConfig.MAX_NATURAL_ACTIVE_SHIPS_GLOBAL.get(); int perPlayer = 0; int global = 0;
        for (ShipRecord record : ShipOperationJournal.get(player.server).entries()) {
            if (record == null || record.terminalFailure || record.captured || record.cleanupRequested || record.terminating) continue;
            global++; if (player.getUUID().equals(record.ownerId)) perPlayer++; if (perPlayer >= perPlayerLimit || global >= globalLimit) return false;
        }
        return true;
    }

    /**
     * Encounters without an "unlock" object are always eligible. Those with one need to be
     * unlocked, not yet completed, matching their activation rules, and past the activation delay.
     */
    private boolean unlockEligible(AmbushState state, ServerPlayer player, AmbushDefinition definition, long now) {
        JsonObject root = definition.raw(); if (!root.has("unlock")) return true; JsonObject unlock = root.getAsJsonObject("unlock"); String encounterId = definition.id();
        if (state.completedUnlocks(player.getUUID()).contains(encounterId)) return false;
        if (!state.unlockedAt(player.getUUID()).containsKey(encounterId)) return false;
        JsonObject activation = unlock.has("activation") ? unlock.getAsJsonObject("activation") : new JsonObject();
        if (!runtime.unlockActivationMatches(player, activation)) return false;
        Map<String, Long> activated = state.unlockActivatedAt(player.getUUID()); Long startedAt = activated.get(encounterId);
        // The first matching check records the current game time as the activation start and saves
        // it, so delay_ticks counts from when the activation first matched. For example, start
        // 1000 with delay 600 allows selection from 1600.
        if (startedAt == null) { startedAt = now; activated.put(encounterId, startedAt); state.saveState(); }
        long delay = activation.has("delay_ticks") ? activation.get("delay_ticks").getAsLong() : 0L;
        return now >= startedAt + delay;
    }

    /**
     * Runs only after a successful spawn. consume_on_success defaults to true and repeatable
     * defaults to false.
     */
    private static void completeUnlockAfterSuccess(AmbushState state, ServerPlayer player, AmbushDefinition definition) {
        JsonObject root = definition.raw(); if (!root.has("unlock")) return; JsonObject unlock = root.getAsJsonObject("unlock");
        boolean consume = !unlock.has("consume_on_success") || unlock.get("consume_on_success").getAsBoolean(); boolean repeatable = unlock.has("repeatable") && unlock.get("repeatable").getAsBoolean(); if (!consume) return;
        String encounterId = definition.id(); state.unlockedAt(player.getUUID()).remove(encounterId); state.unlockActivatedAt(player.getUUID()).remove(encounterId); state.unlockEntityRequirements(player.getUUID()).remove(encounterId);
        // Repeatable unlocks also drop progress and window starts so they can be earned again.
        // Otherwise the id goes into completedUnlocks, which unlockEligible rejects from then on;
        // the save runs in both cases.
        if (repeatable) { state.unlockProgress(player.getUUID()).remove(encounterId); state.unlockWindowStarts(player.getUUID()).remove(encounterId); }
        else state.completedUnlocks(player.getUUID()).add(encounterId); state.saveState();
    }

    private static PoolChoice choosePool(List<PoolChoice> pools) {
        if (pools.isEmpty()) return null; List<Double> weights = new ArrayList<>(); for (PoolChoice pool : pools) weights.add(pool.weight());
        int index = weightedIndex(weights); return index < 0 ? null : pools.get(index);
    }

    /**
     * Delegates the weighted draw to WeightedSelection with a fresh Math.random() value; callers
     * treat a negative index as no choice.
     */
    private static int weightedIndex(List<Double> weights) {
        return WeightedSelection.chooseIndex(weights.stream().mapToDouble(Double::doubleValue).toArray(), Math.random());
    }

    /**
     * Non-numeric keys are skipped. For example, with profiles "0", "3" and "6", stage 4 picks "3"
     * and stage -1 picks none.
     */
    private static JsonObject progressionWeights(JsonObject curve, int stage) {
        JsonObject profiles = curve.getAsJsonObject("progression_tier_weights"); JsonObject selected = null; int selectedStage = Integer.MIN_VALUE;
        for (var entry : profiles.entrySet()) {
            int key; try { key = Integer.parseInt(entry.getKey()); } catch (NumberFormatException ignored) { continue; }
            if (key <= stage && key > selectedStage && entry.getValue().isJsonObject()) { selected = entry.getValue().getAsJsonObject(); selectedStage = key; }
        }
        return selected;
    }

    /**
     * Bands are tested in array order with inclusive bounds, and the first match wins. A missing
     * min or max leaves that side unbounded, so a band with neither matches everything.
     */
    private static JsonObject reputationBand(JsonObject curve, int reputation) {
        JsonArray bands = curve.getAsJsonArray("reputation_bands");
        for (JsonElement element : bands) {
            if (!element.isJsonObject()) continue; JsonObject band = element.getAsJsonObject(); int minimum = band.has("min") ? band.get("min").getAsInt() : Integer.MIN_VALUE; int maximum = band.has("max") ? band.get("max").getAsInt() : Integer.MAX_VALUE;
            if (reputation >= minimum && reputation <= maximum) return band;
        }
        return null;
    }

    /**
     * No "attitudes" list means every attitude is allowed; listed values are compared
     * case-insensitively.
     */
    private static boolean attitudeAllowed(JsonObject metadata, String attitude) {
        if (!metadata.has("attitudes")) return true; JsonArray allowed = metadata.getAsJsonArray("attitudes");
        for (JsonElement element : allowed) if (attitude.equals(element.getAsString().toLowerCase(Locale.ROOT))) return true; return false;
    }

    /**
     * Clamps the window so that 20 ≤ min ≤ mode ≤ max, then divides the draw by the rate
     * multiplier, floored at 0.1. For example, fixed mode 72000 with multiplier 2 gives 36000, and
     * a multiplier of 0.05 acts as 0.1, making delays ten times longer.
     */
    static long sampleWindow(JsonObject window, double naturalRateMultiplier) {
        long minimum = Math.max(20L, longNumber(window, "min_ticks", 48000L)); long mode = Math.max(minimum, longNumber(window, "mode_ticks", minimum)); long maximum = Math.max(mode, longNumber(window, "max_ticks", mode));
        String distribution = text(window, "distribution", "triangular"); double value;
        if ("fixed".equals(distribution)) value = mode;
        else if ("uniform".equals(distribution)) value = minimum + Math.random() * (maximum - minimum);
        else {
            // Inverse-CDF sample of a triangular distribution over [minimum, maximum] peaking at mode.
            if (maximum == minimum) value = minimum; else { double u = Math.random(); double cut = (double) (mode - minimum) / (maximum - minimum); value = u < cut ? minimum + Math.sqrt(u * (maximum - minimum) * (mode - minimum)) : maximum - Math.sqrt((1.0D - u) * (maximum - minimum) * (maximum - mode)); }
        }
        // The result never drops below 20 counts, however large the multiplier.
        return Math.max(20L, Math.round(value / Math.max(0.1D, naturalRateMultiplier)));
    }

    /**
     * Each threshold entry maps a stage number to a mob-kill count. For example, {"1":50,"2":200}
     * with 120 kills gives stage 1; with no thresholds the stage is 0.
     */
    private static int progressionStage(ServerPlayer player, JsonObject curve) {
        int kills = player.getStats().getValue(Stats.CUSTOM.get(Stats.MOB_KILLS)); int stage = 0;
        if (!curve.has("progression_kill_thresholds")) return stage;
        for (var entry : curve.getAsJsonObject("progression_kill_thresholds").entrySet()) if (kills >= entry.getValue().getAsInt()) stage = Math.max(stage, Integer.parseInt(entry.getKey())); return stage;
    }

    private static String statePrefix(ResourceLocation curveId) { return "__natural_airship:" + curveId; }
    /**
     * Links one more follow-up into the chain if depth is below the stored chain limit and the
     * roll succeeds. Otherwise it clears the whole chain so no stale follow-up is left pending.
     */
    private void maybeScheduleFollowUp(AmbushState state, ServerPlayer player, NaturalAirshipCurveRegistry.CurveDocument document, Candidate source, long active, Map<String, Long> cooldowns) {
        JsonObject followUp = resolvedFollowUp(document.data(), source.metadata()); double chance = Math.max(0.0D, Math.min(100.0D, number(followUp, "chance_percent", 0.0D)));
        int depth = Math.max(0, Math.toIntExact(cooldowns.getOrDefault(followUpDepthKey(document.id()), 0L))); int maxDepth = Math.max(0, Math.min(8, Math.toIntExact(cooldowns.getOrDefault(followUpChainLimitKey(document.id()), 0L))));
        if (maxDepth <= 0 || depth >= maxDepth) { clearFollowUp(document, cooldowns); return; }
        // The roll is in [0, 100), so chance 100 always schedules and chance 0 never does.
        double roll = Math.random() * 100.0D;
        if (AmbushRuntime.debugEnabled() && chance > 0.0D) AmbushRuntime.debugLog("Natural airship follow-up roll: player={} source={} chance_percent={} roll={} depth={}/{}", player.getGameProfile().getName(), source.definition().id(), chance, roll, depth, maxDepth);
        if (chance <= 0.0D || roll >= chance || !followUp.has("delay_window") || !followUp.get("delay_window").isJsonObject()) { clearFollowUp(document, cooldowns); return; }
        // The follow-up delay uses the clamping sampler on delay_window and is counted from the
        // current counter. Depth rises by one, so a limit of 2 allows two follow-ups after the
        // root spawn.
        long delay = sampleWindow(followUp.getAsJsonObject("delay_window"), state.naturalRateMultiplier()); cooldowns.put(followUpDueKey(document.id()), active + delay); cooldowns.put(followUpRetryKey(document.id()), 0L); cooldowns.put(followUpDepthKey(document.id()), depth + 1L); state.saveState();
        if (AmbushRuntime.debugEnabled()) AmbushRuntime.debugLog("Natural airship follow-up scheduled: player={} source={} chance_percent={} roll={} depth={}/{} due_in_ticks={} rate_multiplier={}", player.getGameProfile().getName(), source.definition().id(), chance, String.format(Locale.ROOT, "%.2f", roll), depth + 1, maxDepth, delay, state.naturalRateMultiplier());
    }

    /**
     * Curve defaults are deep-copied first, then the encounter's keys replace them one by one. A
     * nested delay_window is replaced whole, not merged.
     */
    private static JsonObject resolvedFollowUp(JsonObject curve, JsonObject encounterMeta) { JsonObject result = new JsonObject(); if (curve.has("follow_up") && curve.get("follow_up").isJsonObject()) copyInto(result, curve.getAsJsonObject("follow_up")); if (encounterMeta != null && encounterMeta.has("follow_up") && encounterMeta.get("follow_up").isJsonObject()) copyInto(result, encounterMeta.getAsJsonObject("follow_up")); return result; }
    private static void copyInto(JsonObject target, JsonObject source) { for (var entry : source.entrySet()) target.add(entry.getKey(), entry.getValue().deepCopy()); }
    private static String curvePrefix(ResourceLocation curveId) { return "__natural_airship:" + curveId; }
    private static String activeKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":active"; }
    private static String dueKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":due"; }
    private static String retryKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":retry"; }
    private static String followUpDueKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":followup_due"; }
    private static String followUpRetryKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":followup_retry"; }
    private static String followUpDepthKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":followup_depth"; }
    private static String followUpChainLimitKey(ResourceLocation curveId) { return curvePrefix(curveId) + ":followup_chain_limit"; }
    /**
     * Full reset: follow-up due, retry, depth and chain limit all return to 0.
     */
    private static void clearFollowUp(NaturalAirshipCurveRegistry.CurveDocument document, Map<String, Long> cooldowns) { clearFollowUpDueOnly(document, cooldowns); cooldowns.put(followUpDepthKey(document.id()), 0L); cooldowns.put(followUpChainLimitKey(document.id()), 0L); }
    /**
     * Keeps depth and chain limit so a chain in progress can go on.
     */
    private static void clearFollowUpDueOnly(NaturalAirshipCurveRegistry.CurveDocument document, Map<String, Long> cooldowns) { cooldowns.put(followUpDueKey(document.id()), 0L); cooldowns.put(followUpRetryKey(document.id()), 0L); }

    /**
     * Same sharing rule as the inline loop in tickPlayer, used after a follow-up spawn: each
     * nearby player's due becomes their own counter plus delay, and players other than the source
     * lose their chains.
     */
    private void applySharedBudget(AmbushState state, ServerPlayer source, NaturalAirshipCurveRegistry.CurveDocument document, long delay) {
        double radius = Math.max(0.0D, number(document.data(), "nearby_player_share_radius", 384.0D)); String prefix = statePrefix(document.id());
        for (ServerPlayer player : source.server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || player.serverLevel() != source.serverLevel() || player.distanceToSqr(source) > radius * radius) continue;
            Map<String, Long> cooldowns = state.cooldowns(player.getUUID()); long active = cooldowns.getOrDefault(prefix + ":active", 0L); cooldowns.put(prefix + ":due", active + delay); cooldowns.put(prefix + ":retry", 0L); if (player != source) clearFollowUp(document, cooldowns);
        }
    }

    private void sharePendingNormalRetry(AmbushState state, ServerPlayer source, NaturalAirshipCurveRegistry.CurveDocument document, long retryTicks) {
        double radius = Math.max(0.0D, number(document.data(), "nearby_player_share_radius", 384.0D));
        double radiusSqr = radius * radius;
        for (ServerPlayer player : source.server.getPlayerList().getPlayers()) {
            if (player == source || player.isSpectator() || player.serverLevel() != source.serverLevel()
                    || player.distanceToSqr(source) > radiusSqr) {
                continue;
            }
            Map<String, Long> cooldowns = state.cooldowns(player.getUUID());
            long active = cooldowns.getOrDefault(activeKey(document.id()), 0L);
            long normalDue = cooldowns.getOrDefault(dueKey(document.id()), Long.MAX_VALUE);
            // Players whose normal due has not come yet, or who have no due at all, keep their
            // schedule; only those already due are held back by the retry.
            if (active < normalDue) {
                continue;
            }
            cooldowns.put(retryKey(document.id()), active + retryTicks);
        }
    }

    /**
     * Uses major_window for budget "major" and normal_window otherwise. Defaults are min 48000,
     * mode 72000 and max 120000. For example, a triangular draw with u=0.25 gives cut 1/3 and
     * 48000+√(0.25·72000·24000) ≈ 68785 before the rate multiplier is applied.
     */
    private static long sampleWindow(AmbushState state, JsonObject curve, String budget) {
        String key = "major".equals(budget) ? "major_window" : "normal_window"; JsonObject window = curve.getAsJsonObject(key);
        long min = longNumber(window, "min_ticks", 48000L); long mode = longNumber(window, "mode_ticks", 72000L); long max = longNumber(window, "max_ticks", 120000L); String distribution = text(window, "distribution", "triangular"); double value;
        switch (distribution) {
            case "fixed" -> value = mode;
            case "uniform" -> value = min + Math.random() * (max - min);
            // Unlike the public sampler, this one does not clamp mode or max to the minimum; when
            // max is not above min, the triangular case returns min.
            default -> { if (max <= min) value = min; else { double u = Math.random(); double cut = (double) (mode - min) / (max - min); value = u < cut ? min + Math.sqrt(u * (max - min) * (mode - min)) : max - Math.sqrt((1.0D - u) * (max - min) * (max - mode)); } }
        }
        double multiplier = Math.max(0.1D, state.naturalRateMultiplier()); return Math.max(20L, Math.round(value / multiplier));
    }

    /**
     * These helpers use the fallback only when the key is absent; a present value is converted
     * with Gson's getAs accessors.
     */
    private static String text(JsonObject object, String key, String fallback) { return object.has(key) ? object.get(key).getAsString() : fallback; }
    private static int integer(JsonObject object, String key, int fallback) { return object.has(key) ? object.get(key).getAsInt() : fallback; }
    private static long longNumber(JsonObject object, String key, long fallback) { return object.has(key) ? object.get(key).getAsLong() : fallback; }
    private static double number(JsonObject object, String key, double fallback) { return object.has(key) ? object.get(key).getAsDouble() : fallback; }
    /**
     * An id without a colon gets the "ambush" namespace, so "default" becomes ambush:default.
     */
    private static ResourceLocation parseId(String raw) { return raw.indexOf(':') >= 0 ? ResourceLocation.parse(raw) : ResourceLocation.fromNamespaceAndPath("ambush", raw); }

    /**
     * Faction, reputation and attitude are null, 0 and "none" when first collected and are filled
     * in once the candidate is grouped under a pool.
     */
    private record Candidate(AmbushDefinition definition, JsonObject metadata, String pool, String tier, int progressionStage, double encounterWeight, String budget, ResourceLocation faction, int reputation, String attitude) {}
    /**
     * Holds one pool's weighted entry: its attitude-filtered candidates, its weight after the band
     * multiplier, and the band reused for tier scaling.
     */
    private record PoolChoice(String name, JsonObject definition, List<Candidate> candidates, double weight, ResourceLocation faction, int reputation, int reputationForScaling, String attitude, JsonObject reputationBand) {}
}
