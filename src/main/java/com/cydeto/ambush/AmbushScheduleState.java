/*
 * Keeps scheduled action entries in the overworld's saved data so they survive restarts. get
 * returns the single stored instance, load rebuilds entries from NBT and skips any it cannot read,
 * and save writes them back. add checks the global and per-owner caps before queuing. takeDue
 * hands over entries whose tick has passed and whose owner is online, and removeForEncounter and
 * clear drop entries in bulk. Changes call setDirty so the data storage writes them on its next
 * save.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Actions waiting for their tick: each one an action JSON that the runtime's action runner runs at an origin for its
 * owner, within an encounter. Bounded by maxScheduledActionsPerOwner and maxScheduledActionsGlobal; kept across
 * restarts.
 */
final class AmbushScheduleState extends SavedData {
    /**
     * Key the data storage files this state under; entries saved under a different key would not
     * be found.
     */
    private static final String DATA_NAME = "ambush_scheduled_actions";

    /**
     * Fields are mutable; ownerId and encounterInstanceId must be non-null, since save writes them
     * with putUUID and lookups call equals on them.
     */
    static final class Entry {
        UUID ownerId;
        UUID encounterInstanceId;
        long dueAt;
        Vec3 origin = Vec3.ZERO;
        JsonObject action = new JsonObject();
    }

    private final List<Entry> entries = new ArrayList<>();

    static AmbushScheduleState get(MinecraftServer server) {
        // A world with no saved data gets an empty state from the constructor; otherwise load
        // builds it.
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(AmbushScheduleState::new, AmbushScheduleState::load, null), DATA_NAME);
    }

    static AmbushScheduleState load(CompoundTag root, HolderLookup.Provider provider) {
        AmbushScheduleState state = new AmbushScheduleState();
        // A missing or mistyped entries list yields an empty state.
        for (Tag raw : root.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            // Entries lacking either id are dropped rather than loaded with null ids.
            if (!tag.hasUUID("owner_id") || !tag.hasUUID("encounter_instance_id")) {
                continue;
            }
            JsonElement action;
            try {
                // Unparsable JSON skips only this entry; Gson signals it with a RuntimeException.
                action = JsonParser.parseString(tag.getString("action"));
            } catch (RuntimeException malformed) {
                continue;
            }
            // Valid JSON that is an array or primitive is skipped too, so every loaded action is
            // an object.
            if (!action.isJsonObject()) {
                continue;
            }
            Entry entry = new Entry();
            entry.ownerId = tag.getUUID("owner_id");
            entry.encounterInstanceId = tag.getUUID("encounter_instance_id");
            // A missing due_at reads as 0, so that entry is due on the first takeDue once its
            // owner is online.
            entry.dueAt = tag.getLong("due_at");
            entry.origin = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            entry.action = action.getAsJsonObject();
            state.entries.add(entry);
        }
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("owner_id", entry.ownerId);
            tag.putUUID("encounter_instance_id", entry.encounterInstanceId);
            tag.putLong("due_at", entry.dueAt);
            tag.putDouble("x", entry.origin.x);
            tag.putDouble("y", entry.origin.y);
            tag.putDouble("z", entry.origin.z);
            // Stored as a JSON string, which load parses back.
            tag.putString("action", entry.action.toString());
            list.add(tag);
        }
        root.put("entries", list);
        return root;
    }

    /** The pending entries; their owner may be changed (then mark the state dirty). */
    List<Entry> entries() {
        // Callers cannot add or remove through this view, but the Entry objects are the live ones.
        return Collections.unmodifiableList(entries);
    }

    int countForOwner(UUID owner) {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.ownerId.equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Queues an action to run at a tick for an owner, within the encounter its JSON names (a new one when it names
     * none). False when the owner's or the global limit is reached.
     */
    boolean add(UUID owner, JsonObject action, Vec3 origin, long dueAt) {
        // Both limits use >=, so with a per-owner limit of 3 an owner already holding 3 entries is
        // refused.
        if (entries.size() >= AmbushSafetyConfig.MAX_SCHEDULED_ACTIONS_GLOBAL.get()
                || countForOwner(owner) >= AmbushSafetyConfig.MAX_SCHEDULED_ACTIONS_PER_OWNER.get()) {
            return false;
        }
        Entry entry = new Entry();
        entry.ownerId = owner;
        // Recording the encounter id lets removeForEncounter cancel this entry later.
        entry.encounterInstanceId = EncounterIds.ensure(action);
        entry.dueAt = dueAt;
        entry.origin = origin;
        entry.action = action;
        entries.add(entry);
        setDirty();
        return true;
    }

    /** Removes and returns the entries due by now whose owner is online; the others keep waiting for their owner. */
    List<Entry> takeDue(MinecraftServer server, long now) {
        List<Entry> due = new ArrayList<>();
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            // Overdue entries of offline owners stay queued: with dueAt 100, now 150 and the owner
            // offline, the entry runs on the first call after they rejoin.
            if (entry.dueAt <= now && server.getPlayerList().getPlayer(entry.ownerId) != null) {
                due.add(entry);
                iterator.remove();
            }
        }
        // Marks dirty only when something was taken, so idle ticks trigger no save.
        if (!due.isEmpty()) {
            setDirty();
        }
        return due;
    }

    int removeForEncounter(UUID encounter) {
        int before = entries.size();
        entries.removeIf(entry -> entry.encounterInstanceId.equals(encounter));
        if (entries.size() != before) {
            setDirty();
        }
        // Number of entries removed, 0 when none matched.
        return before - entries.size();
    }

    int clear() {
        int removed = entries.size();
        entries.clear();
        // Marks dirty even when the list was already empty.
        setDirty();
        return removed;
    }
}
