/*
 * Turns an invasion profile's pool of ambush definitions into weighted, budgeted wave selections.
 * pool keeps the entries whose definition exists, passes safe, has no mutually hostile factions
 * and, for defend_structure profiles, is wholly hostile to the objective faction; it wraps each in
 * a Candidate with its cost, weight, role and limits. budget derives how much a wave may spend
 * from the profile, the wave number and the player count. choose then draws candidates by weighted
 * random until the budget, the pick limit, the per-wave caps or faction conflicts leave nothing
 * legal. factions and estimatedCost inspect the raw ambush JSON.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.DoubleSupplier;

import net.minecraft.resources.ResourceLocation;

final class InvasionDirector {
    /**
     * cost, weight, role, minWave and maxPerWave come from the pool entry. factions and estimate
     * are taken from the definition once, so choose never re-parses the JSON.
     */
    record Candidate(AmbushDefinition definition, double cost, double weight, String role,
                     int minWave, int maxPerWave, Set<ResourceLocation> factions,
                     AmbushPlan.Estimate estimate) {}

    /**
     * The LinkedHashSet collapses repeated factions and keeps them in the order they are found.
     */
    static Set<ResourceLocation> factions(JsonObject root) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        collect(root, result);
        return result;
    }

    /**
     * Walks the whole JSON tree: arrays recurse into each element, objects contribute their
     * default_faction and faction strings and then recurse into every nested array or object
     * value, and primitives add nothing.
     */
    private static void collect(JsonElement raw, Set<ResourceLocation> out) {
        if (raw.isJsonArray()) {
            raw.getAsJsonArray().forEach(value -> collect(value, out));
            return;
        }
        if (!raw.isJsonObject()) return;
        JsonObject object = raw.getAsJsonObject();
        for (String key : List.of("default_faction", "faction")) {
            if (object.has(key)) out.add(FactionDefinition.parseId(object.get(key).getAsString()));
        }
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (entry.getValue().isJsonArray() || entry.getValue().isJsonObject()) collect(entry.getValue(), out);
        }
    }

    /**
     * Rejects the pair if any faction on either side is hostile to any on the other, checked in
     * both directions. An empty set on either side is always compatible. pool passes one set
     * twice, which also rejects a faction hostile to itself.
     */
    static boolean compatible(Set<ResourceLocation> selected, Set<ResourceLocation> candidate,
                              FactionRegistry registry) {
        for (ResourceLocation left : selected) for (ResourceLocation right : candidate) {
            if (registry.relation(left, right).hostile() || registry.relation(right, left).hostile()) return false;
        }
        return true;
    }

    /**
     * Example: 2 ships, 10 entities, 50 projectiles and 4 scheduled actions give 70 + 20 + 10 + 4
     * = 104. A cannon_fire action adds 25 per ship, making 154. The floor of 1 keeps the cost
     * positive for choose's division. The surcharges match substrings anywhere in the serialized
     * JSON.
     */
    static double estimatedCost(JsonObject root) {
        AmbushPlan.Estimate estimate = AmbushPlan.inspect(root, null);
        double base = Math.max(1, estimate.ships() * 35 + estimate.entities() * 2
                + estimate.projectiles() * 0.2
                + estimate.scheduledActions());
        String text = root.toString();
        if (text.contains("minecraft:warden")) base += 180;
        if (text.contains("minecraft:wither")) base += 300;
        if (text.contains("cannon_fire")) base += 25 * estimate.ships();
        return base;
    }

    static List<Candidate> pool(InvasionProfile profile, AmbushRegistry definitions, FactionRegistry relations) {
        List<Candidate> out = new ArrayList<>();
        // Used only by the defend_structure check below; it defaults to ambush:villager.
        ResourceLocation objectiveFaction = FactionDefinition.parseId(InvasionProfile.text(
                profile.section("objective"), "faction", "ambush:villager"));
        // read guarantees pool is an array of 1 to 256 objects.
        for (JsonElement raw : profile.raw().getAsJsonArray("pool")) {
            JsonObject pooled = raw.getAsJsonObject();
            AmbushDefinition definition = definitions.find(InvasionProfile.text(pooled, "ambush", ""));
            // Entries naming an unknown or unsafe definition are dropped silently, so a valid
            // profile can still yield an empty pool.
            if (definition == null || !safe(definition.raw())) continue;
            Set<ResourceLocation> factions = factions(definition.raw());
            if (!compatible(factions, factions, relations)) continue;
            // For defend_structure, a definition with no factions, or with any faction not hostile
            // to the objective faction, is skipped.
            if (profile.type().equals("defend_structure") && (factions.isEmpty() ||
                    factions.stream().anyMatch(faction -> !relations.relation(faction, objectiveFaction).hostile())))
                continue;
            // When the entry has no cost, the estimate is used as the fallback, and number does
            // not range-check a fallback, so an estimated cost may exceed 4000.
            out.add(new Candidate(definition, InvasionProfile.number(pooled, "cost",
                    estimatedCost(definition.raw()), 1, 4000), InvasionProfile.number(pooled,
                    "weight", 1, 0.001, 10_000), InvasionProfile.text(pooled, "role", "line"),
                    InvasionProfile.integer(pooled, "min_wave", 1, 1, 10_000), InvasionProfile.integer(pooled,
                    "max_per_wave", 2, 1, 64), factions, AmbushPlan.inspect(definition.raw(), null)));
        }
        return out;
    }

    /**
     * Every action, if there are any, must be one of the four sable types, and the definition must
     * produce at least one ship or entity. A definition without an actions key passes the type
     * check.
     */
    static boolean safe(JsonObject root) {
        if (root.has("actions")) for (JsonElement raw : root.getAsJsonArray("actions")) {
            String type = InvasionProfile.text(raw.getAsJsonObject(), "type", "");
            if (!Set.of("sable_structure", "sable_boat", "sable_car",
                    "sable_formation").contains(type)) return false;
        }
        AmbushPlan.Estimate estimate = AmbushPlan.inspect(root, null);
        return estimate.ships() + estimate.entities() > 0;
    }

    static double budget(InvasionProfile profile, int wave, int players, double carry) {
        JsonObject budget = profile.section("budget");
        // The copy lets the defaults added below apply to this calculation without writing them
        // into the profile's stored JSON.
        JsonObject scaling = InvasionProfile.object(budget, "scaling").deepCopy();
        if (!scaling.has("maximum")) scaling.addProperty("maximum", 4000);
        if (!scaling.has("per_unit")) scaling.addProperty("per_unit", 10);
        double score = UnlockProgressTracker.scaledWeight(InvasionProfile.number(budget, "base", 40, 1, 4000),
                wave, 1, scaling);
        // Example: 3 players with per_participant 0.6 give a scale of 1 + 2 × 0.6 = 2.2. A scaled
        // score of 60 becomes 132, carry 10 makes it 142, and the result is capped at 4000. Zero
        // or one player gives a scale of 1.
        double scale = 1 + Math.max(0, players - 1) * InvasionProfile.number(budget, "per_participant",
                0.6, 0, 4);
        return Math.min(4000, score * scale + carry);
    }

    static List<Candidate> choose(List<Candidate> pool, InvasionProfile profile, int wave, double budget,
                                  int maximum, FactionRegistry relations, DoubleSupplier random) {
        // Same selection with no earlier picks counted.
        return choose(pool, profile, wave, budget, maximum, relations, random, Map.of());
    }

    static List<Candidate> choose(List<Candidate> pool, InvasionProfile profile, int wave, double budget,
                                  int maximum, FactionRegistry relations, DoubleSupplier random,
                                  Map<String, Integer> previousCounts) {
        List<Candidate> selected = new ArrayList<>();
        Set<ResourceLocation> factions = new HashSet<>();
        // Seeding from previousCounts makes maxPerWave and the single-boss rule count picks made
        // before this call. The earlier picks' factions also constrain compatibility.
        Map<String, Integer> counts = new HashMap<>(previousCounts);
        double remaining = budget;
        for (Candidate candidate : pool) if (previousCounts.getOrDefault(candidate.definition.id(), 0) > 0)
            factions.addAll(candidate.factions);
        int bossEvery = profile.waveInt("boss_every", 5);
        // boss_every 0 disables boss waves; with the default of 5, waves 5, 10, 15 and so on are
        // boss waves.
        boolean bossWave = bossEvery > 0 && wave % bossEvery == 0;
        while (selected.size() < maximum) {
            double available = remaining;
            // A candidate is legal if its wave has arrived, it fits the remaining budget and it is
            // under its per-wave cap. A boss also needs a boss wave with no boss yet counted, and
            // every candidate must be compatible with the factions chosen so far.
            List<Candidate> legal = pool.stream().filter(candidate ->
                    candidate.minWave <= wave && candidate.cost <= available && counts.getOrDefault(
                    candidate.definition.id(), 0) < candidate.maxPerWave)
                    .filter(candidate -> !candidate.role.equals("boss") || bossWave && pool.stream()
                            .noneMatch(other -> other.role.equals("boss") && counts.getOrDefault(
                                    other.definition.id(), 0) > 0))
                    .filter(candidate -> compatible(factions, candidate.factions, relations)).toList();
            if (legal.isEmpty()) break;
            // On a boss wave, the first pick is forced to be a boss whenever one is legal.
            if (bossWave && selected.isEmpty() && legal.stream().anyMatch(candidate -> candidate.role.equals("boss"))) {
                legal = legal.stream().filter(candidate -> candidate.role.equals("boss")).toList();
            }
            double bias = InvasionProfile.number(profile.section("budget"), "cost_bias_exponent",
                    1.5, 0, 4);
            // Weights favour spending the budget. With 40 available and bias 1.5, a cost-40
            // candidate scores weight × 1 and a cost-10 one weight × 0.125. Bias 0 leaves the raw
            // weights. Division is safe because each legal cost is at least 1 and at most
            // available.
            double[] weights = legal.stream().mapToDouble(candidate -> candidate.weight
                    * Math.pow(candidate.cost / available, bias)).toArray();
            int picked = WeightedSelection.chooseIndex(weights, random.getAsDouble());
            // A negative index means no pick was made, which ends selection.
            if (picked < 0) break;
            Candidate candidate = legal.get(picked);
            selected.add(candidate);
            factions.addAll(candidate.factions);
            counts.merge(candidate.definition.id(), 1, Integer::sum);
            // The loop ends at maximum picks or when the shrinking budget leaves nothing legal.
            remaining -= candidate.cost;
        }
        return selected;
    }
}
