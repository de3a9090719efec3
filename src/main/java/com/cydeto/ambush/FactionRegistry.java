package com.cydeto.ambush;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;

/**
 * In-memory store of the faction definitions currently in force.
 *
 * <p>A Minecraft resource-reload listener ({@link SimpleJsonResourceReloadListener}):
 * the registry always mirrors the datapacks loaded at the most recent reload. Parse
 * failures are listed rather than allowed to hide the rest of the set.
 */
final class FactionRegistry extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new GsonBuilder().create();

    /** Subfolder under data/&lt;ns&gt;/ where faction definitions live. */
    static final String FOLDER = "ambush_factions";

    private final Map<ResourceLocation, FactionDefinition> factions = new ConcurrentHashMap<>();
    private final Map<String, String> rejectedFactions = new ConcurrentHashMap<>();

    /** The one faction declared default for unassigned actions, or null when none is
     *  designated or more than one claims it. */
    private volatile ResourceLocation defaultFaction;

    FactionRegistry() {
        super(GSON, FOLDER);
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> map, ResourceManager manager,
                         ProfilerFiller profiler) {
        // Everything is parsed into local maps first. The live maps are replaced only after every
        // file has been seen.
        Map<ResourceLocation, FactionDefinition> refreshed = new HashMap<>();
        Map<String, String> rejectedDetails = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : map.entrySet()) {
            ResourceLocation id = entry.getKey();
            // This path is rebuilt only for messages and logs.
            String file = "data/" + id.getNamespace() + "/" + FOLDER + "/" + id.getPath() + ".json";
            DataResult<FactionDefinition> result = FactionDefinition.CODEC.parse(JsonOps.INSTANCE, entry.getValue());
            Optional<FactionDefinition> parsed = result.result();
            if (parsed.isEmpty()) {
                String reason = result.error()
                        .map(error -> error.message())
                        .orElse("unknown faction validation failure");
                // Each entry maps an id to its file path and reason, separated by a newline.
                rejectedDetails.put(id.toString(), file + "\n" + reason);
                Ambush.LOGGER.error("Rejected ambush faction file={} id={} reason={}", file, id, reason);
                continue;
            }
            refreshed.put(id, parsed.get());
        }

        factions.clear();
        factions.putAll(refreshed);
        // A second default cannot be resolved without depending on file order, so
        // ambiguity leaves the choice unmade rather than guessing.
        ResourceLocation configuredDefault = null;
        boolean ambiguousDefault = false;
        // refreshed is a HashMap, so which two ids the log names depends on iteration order. The
        // null outcome does not. A third default is never reported because of the break.
        for (Map.Entry<ResourceLocation, FactionDefinition> entry : refreshed.entrySet()) {
            if (!entry.getValue().defaultForUnassignedActions()) continue;
            if (configuredDefault != null) {
                Ambush.LOGGER.error("Rejected ambiguous AMBUSH faction defaults: {} and {} both declare default_for_unassigned_actions",
                        configuredDefault, entry.getKey());
                ambiguousDefault = true;
                break;
            }
            configuredDefault = entry.getKey();
        }
        this.defaultFaction = ambiguousDefault ? null : configuredDefault;
        rejectedFactions.clear();
        rejectedFactions.putAll(rejectedDetails);
        Ambush.LOGGER.info("Loaded {} Ambush faction definitions from datapack reload ({} rejected)",
                refreshed.size(), rejectedDetails.size());
    }

    /** Looks up a definition by id; empty when the faction isn't in the loaded set. */
    Optional<FactionDefinition> definition(ResourceLocation faction) {
        // faction must be non-null; ConcurrentHashMap rejects null keys.
        return Optional.ofNullable(factions.get(faction));
    }

    /** Whether a faction is declared in a currently loaded definition. */
    boolean declared(ResourceLocation faction) {
        // faction must be non-null for the same reason.
        return factions.containsKey(faction);
    }

    /** The authored default designation as a faction-only identity, or NONE when the
     *  pack set has no unique default. */
    FactionOwnership.Identity defaultIdentity() {
        return defaultFaction == null
                ? FactionOwnership.Identity.NONE
                : new FactionOwnership.Identity(defaultFaction, FactionBehavior.NONE);
    }

    /** How {@code source} holds {@code target}. An undeclared source has no authored
     *  opinion, so membership in its own id is allegiance rather than hatred. */
    FactionRelation relation(ResourceLocation source, ResourceLocation target) {
        // A null on either side reads as NEUTRAL.
        if (source == null || target == null)
            return FactionRelation.NEUTRAL;
        return FactionRelation.resolve(factions.get(source), source, target);
    }

    /**
     * The factions that hold {@code entityType} as a member, with its declared cost,
     * in the registry's iteration order.
     */
    Map<ResourceLocation, Integer> claimsOf(ResourceLocation entityType) {
        if (entityType == null)
            return Map.of();
        Map<ResourceLocation, Integer> claims = new LinkedHashMap<>();
        // Order follows the ConcurrentHashMap, which is neither load order nor sorted.
        for (Map.Entry<ResourceLocation, FactionDefinition> entry : factions.entrySet()) {
            Integer cost = entry.getValue().mobTypes().get(entityType);
            if (cost != null)
                claims.put(entry.getKey(), cost);
        }
        return claims;
    }

    /** Threshold standing for one faction; {@link FactionStanding#DEFAULT} for undeclared factions. */
    FactionStanding standing(ResourceLocation faction) {
        FactionDefinition definition = faction == null ? null : factions.get(faction);
        // Both null and undeclared factions read as FactionStanding.DEFAULT.
        return definition == null ? FactionStanding.DEFAULT : definition.standing();
    }

    FactionStanding.Attitude attitude(MinecraftServer server, UUID player, ResourceLocation faction) {
        // A missing server, player or faction reads as NEUTRAL rather than failing.
        if (server == null || player == null || faction == null) return FactionStanding.Attitude.NEUTRAL;
        FactionStanding rules = standing(faction);
        return rules.attitude(FactionReputationState.get(server).reputation(player, faction, rules));
    }

    /** Threshold-driven player targeting; neutral piglins also attack players wearing no gold armor. */
    boolean mayAttackPlayer(ServerPlayer player, ResourceLocation faction) {
        FactionStanding.Attitude current = attitude(player.server, player.getUUID(), faction);
        boolean gold = false;
        // A single gold armor piece in any slot counts.
        for (ItemStack stack : player.getArmorSlots())
            if (stack.getItem() instanceof ArmorItem armor
                    && armor.getMaterial().equals(ArmorMaterials.GOLD)) {
                gold = true;
                break;
            }
        // faction must be non-null here, unlike in attitude. The piglin check is an exact match on
        // the id string.
        return playerHostile(current, "ambush:piglin".equals(faction.toString()), gold);
    }

    static boolean playerHostile(FactionStanding.Attitude attitude, boolean piglin, boolean goldArmor) {
        // && binds tighter than ||. HOSTILE always attacks, NEUTRAL attacks only as piglin without
        // gold, and ALLY never does.
        return attitude == FactionStanding.Attitude.HOSTILE
                || attitude == FactionStanding.Attitude.NEUTRAL && piglin && !goldArmor;
    }

    /** Whether {@code source} treats {@code target} as an enemy, as resolved by
     *  {@link FactionRelation}. */
    boolean hostile(ResourceLocation source, ResourceLocation target) {
        return relation(source, target).hostile();
    }

    /** Sorted set of loaded faction ids. */
    Set<String> factionIds() {
        // A fresh TreeSet sorted by string, so order is stable and callers may modify it freely.
        TreeSet<String> ids = new TreeSet<>();
        for (ResourceLocation id : factions.keySet()) ids.add(id.toString());
        return ids;
    }

    /** Number of factions currently parsed and loaded. */
    int size() {
        return factions.size();
    }

    /** The last reload's rejected resources mapped to their user-facing explanation. */
    Map<String, String> rejected() {
        // A read-only live view: the next reload's rejections show through it.
        return Collections.unmodifiableMap(rejectedFactions);
    }
}
