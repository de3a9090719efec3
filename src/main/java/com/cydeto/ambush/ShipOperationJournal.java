/*
 * Stores the ship records as saved data on the overworld, keyed by action id and kept in insertion
 * order. load rebuilds the records from NBT and accepts schema 6, 7 or 8; any other version is
 * discarded. save writes every record at schema 8. Callers change ShipRecord objects in place
 * after getting them from get or entries, and must then call changed() so the data is written; add
 * and remove mark it dirty themselves. The journal also gives faction resolution a lookup of each
 * record's action and parent by id.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

final class ShipOperationJournal extends SavedData {
    static final String DATA_NAME = "ambush_clean_room_ships";
    private static final int SCHEMA_VERSION = 8;
    /**
     * LinkedHashMap keeps add/load order, so entries(), the post-load pass and save all walk
     * records in the same sequence.
     */
    private final Map<UUID, ShipRecord> records = new LinkedHashMap<>();

    /**
     * Always stored on the overworld, whatever dimension a ship is in; the null third Factory
     * argument means no data-fixer type is applied.
     */
    static ShipOperationJournal get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(ShipOperationJournal::new, ShipOperationJournal::load, null),
                DATA_NAME
        );
    }

    static ShipOperationJournal load(CompoundTag root, HolderLookup.Provider provider) {
        ShipOperationJournal journal = new ShipOperationJournal();
        // A missing key reads as 0, so data without a version falls into the unknown-schema
        // branch.
        int schema = root.getInt("schema_version");
        // An unsupported version throws away every stored entry. The empty journal is marked dirty
        // so the next save replaces the old data with an empty schema 8 list.
        if (schema != 6 && schema != 7 && schema != SCHEMA_VERSION) {
            ShipOperationJournal empty = new ShipOperationJournal();
            empty.setDirty();
            return empty;
        }
        // getList yields an empty list when "entries" is missing or not a compound list, so such
        // data loads as an empty journal.
        for (Tag raw : root.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            // Entries lacking either id are dropped silently, since a record cannot be keyed or
            // owned without them.
            if (!tag.hasUUID("action_id") || !tag.hasUUID("owner_id")) {
                continue;
            }
            ShipRecord record = new ShipRecord();
            record.actionId = tag.getUUID("action_id");
            record.ownerId = tag.getUUID("owner_id");
            if (tag.hasUUID("last_damaging_player")) {
                record.lastDamagingPlayer = tag.getUUID("last_damaging_player");
            }
            // Absent numeric keys read as 0 throughout this loop, so missing timestamps and
            // counters come back as zero.
            record.lastPlayerDamageAt = tag.getLong("last_player_damage_at");
            if (tag.hasUUID("encounter_instance_id")) {
                record.encounterInstanceId = tag.getUUID("encounter_instance_id");
            }
            if (tag.hasUUID("parent_action_id")) {
                record.parentActionId = tag.getUUID("parent_action_id");
            }
            record.dimension = tag.getString("dimension");
            record.templateId = tag.getString("template");
            record.structureKey = tag.getString("structure_key");
            // The UTF-8 byte array is preferred, and the action_json string is used only when the
            // byte key is absent; bytes avoid the 65535-byte limit on NBT strings when written.
            record.actionJson = tag.contains("action_json_utf8")
                    ? new String(tag.getByteArray("action_json_utf8"), StandardCharsets.UTF_8)
                    : tag.getString("action_json");
            record.createdAt = tag.getLong("created_at");
            record.nextAttemptAt = tag.getLong("next_attempt_at");
            record.operationalAt = tag.getLong("operational_at");
            record.cleanupAt = tag.getLong("cleanup_at");
            record.attempts = tag.getInt("attempts");
            record.generationDepth = tag.getInt("generation_depth");
            record.failureReason = tag.getString("failure_reason");
            String allianceGiftFaction = tag.getString("alliance_gift_faction");
            // A blank value means no gift faction, and tryParse turns malformed text into null as
            // well.
            record.allianceGiftFaction = allianceGiftFaction.isBlank()
                    ? null : ResourceLocation.tryParse(allianceGiftFaction);
            record.allianceGiftDeliveryConfirmed = tag.getBoolean("alliance_gift_delivery_confirmed");
            record.healthScanCursor = tag.getInt("health_scan_cursor");
            // -1 marks an absent altitude signal; save always writes both keys, so this only
            // applies when the key is missing.
            record.stableAltitudeSignal = tag.contains("stable_altitude_signal")
                    ? tag.getInt("stable_altitude_signal") : -1;
            record.pendingAltitudeSignal = tag.contains("pending_altitude_signal")
                    ? tag.getInt("pending_altitude_signal") : -1;
            record.altitudeSignalChangedAt = tag.getLong("altitude_signal_changed_at");
            record.altitudeResponseDeadline = tag.getLong("altitude_response_deadline");
            // NaN marks a missing baseline; save writes NaN as a plain double, so it round-trips.
            record.altitudeSignalBaselineY = tag.contains("altitude_signal_baseline_y")
                    ? tag.getDouble("altitude_signal_baseline_y") : Double.NaN;
            record.altitudeSignalBaselineVelocity =
                    tag.contains("altitude_signal_baseline_velocity")
                            ? tag.getDouble("altitude_signal_baseline_velocity") : Double.NaN;
            record.awaitingAltitudeResponse = tag.getBoolean("awaiting_altitude_response");
            // A missing or unrecognised authority name falls back to HOVER, so the field is never
            // null after load.
            if (tag.contains("altitude_authority")) {
                try {
                    record.altitudeAuthority = ControlAuthority.valueOf(
                            tag.getString("altitude_authority")
                    );
                } catch (IllegalArgumentException ignored) {
                    record.altitudeAuthority = ControlAuthority.HOVER;
                }
            } else {
                record.altitudeAuthority = ControlAuthority.HOVER;
            }
            record.altitudeAuthorityUntil = tag.getLong("altitude_authority_until");
            record.healthBaselineSealed = tag.getBoolean("health_baseline_sealed");
            record.initialHullCount = tag.getInt("initial_hull_count");
            record.cleanupRequested = tag.getBoolean("cleanup_requested");
            record.terminalFailure = tag.getBoolean("terminal_failure");
            record.captured = tag.getBoolean("captured");
            // With no key the phase stays as ShipRecord constructs it; an unrecognised name
            // becomes QUEUED.
            if (tag.contains("ship_phase")) {
                try {
                    record.phase = ShipPhase.valueOf(tag.getString("ship_phase"));
                } catch (IllegalArgumentException ignored) {
                    record.phase = ShipPhase.QUEUED;
                }
            }
            record.phaseStartedAt = tag.getLong("phase_started_at");
            record.lastProgressAt = tag.getLong("last_progress_at");
            record.phaseAttempts = tag.getInt("phase_attempts");
            // As with phase, a missing key leaves the constructed value and an unknown name
            // becomes NOT_REQUIRED.
            if (tag.contains("envelope_finalization_state")) {
                try {
                    record.envelopeFinalizationState = EnvelopeFinalizationState.valueOf(
                            tag.getString("envelope_finalization_state")
                    );
                } catch (IllegalArgumentException ignored) {
                    record.envelopeFinalizationState = EnvelopeFinalizationState.NOT_REQUIRED;
                }
            }
            record.envelopeLinkStartedAt = tag.getLong("envelope_link_started_at");
            // Never persisted, so a record is never mid-termination right after load.
            record.terminating = false;
            // An explicit flag distinguishes "no anchor" from an anchor at 0, 0, 0.
            if (tag.getBoolean("has_anchor")) {
                record.anchor = new Vec3(
                        tag.getDouble("anchor_x"),
                        tag.getDouble("anchor_y"),
                        tag.getDouble("anchor_z")
                );
            }
            for (Tag value : tag.getList("completed_activations", Tag.TAG_STRING)) {
                record.completedActivations.add(value.getAsString());
            }
            CompoundTag eventTimes = tag.getCompound("event_last_fired");
            for (String key : eventTimes.getAllKeys()) {
                record.eventLastFired.put(key, eventTimes.getLong(key));
            }
            if (tag.contains("placement_receipt", Tag.TAG_COMPOUND)) {
                record.placement = PlacementReceipt.load(tag.getCompound("placement_receipt"));
            }
            // Only subLevelId and acquiredAt are copied into the record's existing handle object;
            // the handle instance itself is kept.
            if (tag.contains("ship_handle", Tag.TAG_COMPOUND)) {
                ShipHandleRecord loaded = ShipHandleRecord.load(tag.getCompound("ship_handle"));
                record.handle.subLevelId = loaded.subLevelId;
                record.handle.acquiredAt = loaded.acquiredAt;
            }
            // A missing resources tag yields a fresh empty OwnedShipResources rather than null.
            record.resources = tag.contains("owned_resources", Tag.TAG_COMPOUND)
                    ? OwnedShipResources.load(tag.getCompound("owned_resources")) : new OwnedShipResources();
            // A duplicate action id overwrites the earlier record but keeps the first entry's
            // position in iteration order.
            journal.records.put(record.actionId, record);
        }
        // A second pass runs after every record is in the map, so parent lookups can find parents
        // stored later in the list.
        for (ShipRecord record : journal.records.values()) {
            // Backfills zero timestamps. Example: createdAt 1000, nextAttemptAt 1200 and
            // phaseStartedAt 0 give phaseStartedAt 1200, and a zero lastProgressAt then becomes
            // 1200 too. This backfill alone does not mark the journal dirty.
            if (record.phaseStartedAt <= 0L) {
                record.phaseStartedAt = Math.max(record.createdAt, record.nextAttemptAt);
            }
            if (record.lastProgressAt <= 0L) {
                record.lastProgressAt = record.phaseStartedAt;
            }
            if (record.encounterInstanceId != null) {
                continue;
            }
            ShipRecord parent = null;
            if (record.parentActionId != null) {
                parent = journal.records.get(record.parentActionId);
            }
            // A parent with an encounter id, whether stored or assigned earlier in this pass,
            // passes it to the child; otherwise the child gets a fresh random id, and the journal
            // is marked dirty so the new id is saved.
            if (parent != null && parent.encounterInstanceId != null) {
                record.encounterInstanceId = parent.encounterInstanceId;
            } else {
                record.encounterInstanceId = UUID.randomUUID();
            }
            journal.setDirty();
        }
        return journal;
    }

    /**
     * This is the map's live view, so edits to records through it are not saved unless changed()
     * is called.
     */
    Collection<ShipRecord> entries() {
        return records.values();
    }

    ShipRecord get(UUID id) {
        return records.get(id);
    }

    /**
     * A new view over the live map on each call; an unknown id gives null for both the action and
     * the parent.
     */
    FactionOwnership.ActionSource factionSource() {
        return new FactionOwnership.ActionSource() {
            @Override
            public JsonObject action(UUID actionId) {
                ShipRecord record = records.get(actionId);
                return record == null ? null : record.action();
            }

            @Override
            public UUID parent(UUID actionId) {
                ShipRecord record = records.get(actionId);
                return record == null ? null : record.parentActionId;
            }
        };
    }

    /**
     * A null record resolves to NONE. Otherwise the registry's default identity is the fallback,
     * or NONE when no registry is available.
     */
    FactionOwnership.Identity faction(ShipRecord record) {
        if (record == null) {
            return FactionOwnership.Identity.NONE;
        }
        FactionRegistry factions = AmbushRuntime.factions();
        FactionOwnership.Identity fallback = factions == null
                ? FactionOwnership.Identity.NONE : factions.defaultIdentity();
        return FactionOwnership.resolve(
                record.action(), record.parentActionId, factionSource(), fallback);
    }

    /**
     * Same resolution as faction, but without a default fallback, so only an identity the action
     * chain declares itself is returned.
     */
    FactionOwnership.Identity declaredFaction(ShipRecord record) {
        if (record == null) {
            return FactionOwnership.Identity.NONE;
        }
        return FactionOwnership.resolve(record.action(), record.parentActionId, factionSource());
    }

    void add(ShipRecord record) {
        // An existing record with the same id is replaced in place and keeps its iteration
        // position.
        records.put(record.actionId, record);
        setDirty();
    }

    /**
     * Must follow any in-place edit of a record; otherwise the game may never write it.
     */
    void changed() {
        setDirty();
    }

    void remove(UUID id) {
        // The journal is marked dirty only when a record was actually removed, so removing an
        // unknown id costs no save.
        if (records.remove(id) != null) {
            setDirty();
        }
    }

    /**
     * Counts every record for this owner that has not failed terminally, in any phase. The owner
     * must be non-null, and records with a null owner never match.
     */
    long activeFor(UUID owner) {
        return records.values().stream()
                .filter(r -> owner.equals(r.ownerId) && !r.terminalFailure)
                .count();
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        root.putInt("schema_version", SCHEMA_VERSION);
        ListTag list = new ListTag();
        for (ShipRecord record : records.values()) {
            CompoundTag tag = new CompoundTag();
            // putUUID needs non-null ids, so every record must have actionId and ownerId set
            // before a save.
            tag.putUUID("action_id", record.actionId);
            tag.putUUID("owner_id", record.ownerId);
            if (record.lastDamagingPlayer != null) {
                tag.putUUID("last_damaging_player", record.lastDamagingPlayer);
            }
            tag.putLong("last_player_damage_at", record.lastPlayerDamageAt);
            if (record.encounterInstanceId != null) {
                tag.putUUID("encounter_instance_id", record.encounterInstanceId);
            }
            // Enums are stored by name() so that load's valueOf can map them back; renaming a
            // constant makes stored records fall back to the load defaults.
            tag.putString("ship_phase", record.phase.name());
            tag.putLong("phase_started_at", record.phaseStartedAt);
            tag.putLong("last_progress_at", record.lastProgressAt);
            tag.putInt("phase_attempts", record.phaseAttempts);
            tag.putString("envelope_finalization_state",
                    record.envelopeFinalizationState.name());
            tag.putLong("envelope_link_started_at", record.envelopeLinkStartedAt);
            if (record.parentActionId != null) {
                tag.putUUID("parent_action_id", record.parentActionId);
            }
            tag.putString("dimension", record.dimension);
            tag.putString("template", record.templateId);
            tag.putString("structure_key", record.structureKey);
            // Always written in the byte form, so a saved journal has no action_json string key.
            tag.putByteArray("action_json_utf8",
                    record.actionJson.getBytes(StandardCharsets.UTF_8));
            tag.putLong("created_at", record.createdAt);
            tag.putLong("next_attempt_at", record.nextAttemptAt);
            tag.putLong("operational_at", record.operationalAt);
            tag.putLong("cleanup_at", record.cleanupAt);
            tag.putInt("attempts", record.attempts);
            tag.putInt("generation_depth", record.generationDepth);
            tag.putString("failure_reason", record.failureReason);
            if (record.allianceGiftFaction != null) {
                tag.putString("alliance_gift_faction", record.allianceGiftFaction.toString());
            }
            tag.putBoolean("alliance_gift_delivery_confirmed",
                    record.allianceGiftDeliveryConfirmed);
            tag.putInt("health_scan_cursor", record.healthScanCursor);
            tag.putInt("stable_altitude_signal", record.stableAltitudeSignal);
            tag.putInt("pending_altitude_signal", record.pendingAltitudeSignal);
            tag.putLong("altitude_signal_changed_at", record.altitudeSignalChangedAt);
            tag.putLong("altitude_response_deadline", record.altitudeResponseDeadline);
            tag.putDouble("altitude_signal_baseline_y", record.altitudeSignalBaselineY);
            tag.putDouble("altitude_signal_baseline_velocity",
                    record.altitudeSignalBaselineVelocity);
            tag.putBoolean("awaiting_altitude_response", record.awaitingAltitudeResponse);
            tag.putString("altitude_authority", record.altitudeAuthority.name());
            tag.putLong("altitude_authority_until", record.altitudeAuthorityUntil);
            tag.putBoolean("health_baseline_sealed", record.healthBaselineSealed);
            tag.putInt("initial_hull_count", record.initialHullCount);
            tag.putBoolean("cleanup_requested", record.cleanupRequested);
            tag.putBoolean("terminal_failure", record.terminalFailure);
            tag.putBoolean("captured", record.captured);
            // Written even when false so that load can tell a null anchor apart from coordinates
            // that default to 0.
            tag.putBoolean("has_anchor", record.anchor != null);
            if (record.anchor != null) {
                tag.putDouble("anchor_x", record.anchor.x);
                tag.putDouble("anchor_y", record.anchor.y);
                tag.putDouble("anchor_z", record.anchor.z);
            }
            if (record.placement != null) {
                tag.put("placement_receipt", record.placement.save());
            }
            // The handle and resources are always written, unlike the optional placement receipt.
            tag.put("ship_handle", record.handle.save());
            tag.put("owned_resources", record.resources.save());
            ListTag activations = new ListTag();
            for (String value : record.completedActivations) {
                activations.add(StringTag.valueOf(value));
            }
            tag.put("completed_activations", activations);
            CompoundTag eventTimes = new CompoundTag();
            // Each event name becomes a tag key holding its last fire time.
            record.eventLastFired.forEach(eventTimes::putLong);
            tag.put("event_last_fired", eventTimes);
            list.add(tag);
        }
        root.put("entries", list);
        return root;
    }
}
