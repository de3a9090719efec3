/*
 * Resolves factions for ships and entities and decides whether one may target another. A ship's
 * faction comes from the action id in its user data, looked up in the server's
 * ShipOperationJournal. An entity aboard a ship takes that ship's faction; otherwise FactionMobs
 * supplies it. relation maps registry relations to the public enum, and mayTarget allows targeting
 * when either side has no faction and otherwise only between hostile factions.
 */
package com.cydeto.ambush;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Faction ownership and relation lookups for ambush vessels. */
public final class AmbushFactions {
    private static final String ACTION_ID = "ambush_action_id";

    /**
     * UNKNOWN is returned only when there is no registry or a faction is null.
     */
    public enum Relation { ALLY, NEUTRAL, HOSTILE, UNKNOWN }

    private AmbushFactions() {}

    /** Whether factions are loaded. */
    public static boolean available() {
        // True only when a registry exists and holds at least one faction.
        return AmbushRuntime.factions() != null && AmbushRuntime.factions().size() > 0;
    }

    public static Optional<ResourceLocation> vesselFaction(
            ServerLevel level,
            ServerSubLevel vessel) {
        if (level == null || vessel == null) return Optional.empty();
        UUID actionId = actionId(vessel);
        if (actionId == null) return Optional.empty();
        // A missing action id, a missing journal record, or an absent faction identity each yields
        // an empty result.
        ShipOperationJournal journal = ShipOperationJournal.get(level.getServer());
        ShipRecord record = journal.get(actionId);
        if (record == null) return Optional.empty();
        FactionOwnership.Identity identity = journal.faction(record);
        return identity.present() ? Optional.of(identity.faction()) : Optional.empty();
    }

    public static Optional<ResourceLocation> entityFaction(
            ServerLevel level,
            Entity entity) {
        if (level == null || entity == null) return Optional.empty();
        // An entity on a ship takes the ship's faction, and its own FactionMobs faction is not
        // consulted.
        return AirshipCrewCoordinates.subLevel(entity) instanceof ServerSubLevel vessel
                ? vesselFaction(level, vessel)
                : Optional.ofNullable(FactionMobs.factionOf(entity));
    }

    public static UUID vesselActionId(ServerSubLevel vessel) {
        return vessel == null ? null : actionId(vessel);
    }

    public static Relation relation(ResourceLocation source, ResourceLocation target) {
        FactionRegistry registry = AmbushRuntime.factions();
        if (registry == null || source == null || target == null) return Relation.UNKNOWN;
        return switch (registry.relation(source, target)) {
            case ALLY -> Relation.ALLY;
            case NEUTRAL -> Relation.NEUTRAL;
            case HOSTILE -> Relation.HOSTILE;
        };
    }

    public static boolean mayTarget(ServerLevel level, ServerSubLevel sourceVessel, ServerSubLevel targetVessel) {
        return mayTarget(vesselFaction(level, sourceVessel), vesselFaction(level, targetVessel));
    }

    public static boolean mayTargetEntity(
            ServerLevel level,
            ServerSubLevel sourceVessel,
            Entity target) {
        return mayTarget(vesselFaction(level, sourceVessel), entityFaction(level, target));
    }

    /** Allows targeting when either faction is unknown; otherwise only between hostile factions. */
    public static boolean mayTarget(
            Optional<ResourceLocation> source,
            Optional<ResourceLocation> target) {
        // Example: a ship with no recorded action id has an empty faction, so it may target anyone
        // and be targeted by anyone.
        if (source == null || target == null || source.isEmpty() || target.isEmpty()) return true;
        return relation(source.get(), target.get()) == Relation.HOSTILE;
    }

    private static UUID actionId(ServerSubLevel vessel) {
        try {
            final CompoundTag data = vessel.getUserDataTag();
            return data != null && data.hasUUID(ACTION_ID) ? data.getUUID(ACTION_ID) : null;
        } catch (RuntimeException | LinkageError unavailable) {
            return null;
        }
    }
}
