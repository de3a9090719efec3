/*
 * Keeps a server-wide record of blocks placed by micro-structures so they can later be restored,
 * together with optional runtime state for structures that go on to operate. It is a SavedData
 * held in the overworld's data storage, so every dimension shares one instance. add turns placed
 * block changes into entries keyed by a random id, and tick first hands runtime work to
 * MicroStructureRuntime and then undoes due entries a few blocks at a time. Entries are removed
 * only once every change has been visited. A second map remembers each owner's latest placement
 * receipt, and save and load round-trip both maps through NBT.
 */
package com.cydeto.ambush;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

final class MicroStructureState extends SavedData {
    private static final String DATA_NAME = "ambush_micro_structures";
    /**
     * Total blocks restored per tick across all entries, not per entry.
     */
    private static final int CLEANUP_BLOCK_BUDGET = 128;
    static final String STAGE_PLACED = "PLACED";
    static final String STAGE_ACTIVATING = "ACTIVATING";
    static final String STAGE_OPERATIONAL = "OPERATIONAL";
    static final String STAGE_FAILED = "FAILED";
    static final int MAX_ACTIVATION_ATTEMPTS = 12;

    /**
     * One block position with its state before placement and the state that was placed, both
     * stored as block-state NBT.
     */
    static final class Change {
        long position;
        CompoundTag before;
        CompoundTag placed;
    }

    /**
     * cleanupAt is a game time: 0 means no cleanup is scheduled, and any other value makes the
     * entry due once the current time reaches it. cleanupCursor indexes into changes and only
     * moves forward, so restoring resumes where it stopped in an earlier tick or after a reload.
     */
    static final class Entry {
        UUID id = UUID.randomUUID();
        UUID ownerId;
        String dimension = "minecraft:overworld";
        long cleanupAt;
        int cleanupCursor;
        final List<Change> changes = new ArrayList<>();
        // Operational runtime state. Absent for a plain block-place micro-structure.
        UUID parentActionId;
        String faction;
        String runtimeJson;
        long anchor;
        String stage = STAGE_PLACED;
        int attempts;
        long nextAttemptAt;
        String failureReason = "";
        long nextWeaponAt;
        long weaponReleaseAt;
        long nextReloadAt;
        long placedAt;
        // Stages already run; persisted across restarts.
        final Set<String> completedStages = new LinkedHashSet<>();
        // Crew members spawned for this entry.
        final List<UUID> crew = new ArrayList<>();
        // Runtime-only flags; not persisted, so they reset after a reload.
        transient boolean crewGateReported;
        transient String weaponReport;

        /**
         * Blank text counts as no runtime, which also keeps the entry out of runtimeEntries.
         */
        boolean hasRuntime() {
            return runtimeJson != null && !runtimeJson.isBlank();
        }

        boolean operational() {
            return STAGE_OPERATIONAL.equals(stage);
        }

        /**
         * Parses runtimeJson on every call, so the returned object is new each time; edits to it
         * are not stored unless runtimeJson is rewritten. Malformed or non-object text yields an
         * empty object instead of throwing.
         */
        JsonObject runtime() {
            if (!hasRuntime()) {
                return new JsonObject();
            }
            try {
                JsonElement parsed = JsonParser.parseString(runtimeJson);
                return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException malformed) {
                return new JsonObject();
            }
        }
    }

    /**
     * Insertion order decides the order in which tick spends the cleanup budget.
     */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    private final Map<UUID, PlacementReceipt> latestPlacements = new LinkedHashMap<>();

    /**
     * Creates an empty instance when nothing is saved yet, or decodes the stored tag through load.
     */
    static MicroStructureState get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MicroStructureState::new, MicroStructureState::load, null), DATA_NAME);
    }

    /**
     * Entries lacking an id or owner, or left with no usable changes, are dropped, so every loaded
     * entry has something to restore. Optional fields that were absent keep their defaults, for
     * example a stage of PLACED.
     */
    static MicroStructureState load(CompoundTag root, HolderLookup.Provider provider) {
        MicroStructureState state = new MicroStructureState();
        for (Tag raw : root.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            if (!tag.hasUUID("id") || !tag.hasUUID("owner_id")) {
                continue;
            }
            Entry entry = new Entry();
            entry.id = tag.getUUID("id");
            entry.ownerId = tag.getUUID("owner_id");
            entry.dimension = tag.getString("dimension");
            entry.cleanupAt = tag.getLong("cleanup_at");
            // Clamped at zero so a bad stored value cannot index before the first change.
            entry.cleanupCursor = Math.max(0, tag.getInt("cleanup_cursor"));
            if (tag.hasUUID("parent_action_id")) {
                entry.parentActionId = tag.getUUID("parent_action_id");
            }
            if (tag.contains("faction")) {
                entry.faction = tag.getString("faction");
            }
            if (tag.contains("runtime_json")) {
                entry.runtimeJson = tag.getString("runtime_json");
            }
            entry.anchor = tag.getLong("anchor");
            if (tag.contains("stage")) {
                entry.stage = tag.getString("stage");
            }
            entry.attempts = tag.getInt("attempts");
            entry.nextAttemptAt = tag.getLong("next_attempt_at");
            entry.nextWeaponAt = tag.getLong("next_weapon_at");
            entry.weaponReleaseAt = tag.getLong("weapon_release_at");
            entry.nextReloadAt = tag.getLong("next_reload_at");
            entry.placedAt = tag.getLong("placed_at");
            entry.failureReason = tag.getString("failure_reason");
            for (Tag stage : tag.getList("completed_stages", Tag.TAG_STRING)) {
                entry.completedStages.add(stage.getAsString());
            }
            for (Tag member : tag.getList("crew", Tag.TAG_STRING)) {
                try {
                    entry.crew.add(UUID.fromString(member.getAsString()));
                } catch (IllegalArgumentException ignored) {
                    // skip a malformed id rather than discard the whole entry
                }
            }
            for (Tag rawChange : tag.getList("changes", Tag.TAG_COMPOUND)) {
                CompoundTag saved = (CompoundTag) rawChange;
                // A change missing either state cannot be restored, so it is skipped.
                if (!saved.contains("before", Tag.TAG_COMPOUND) || !saved.contains("placed", Tag.TAG_COMPOUND)) {
                    continue;
                }
                Change change = new Change();
                change.position = saved.getLong("position");
                change.before = saved.getCompound("before").copy();
                change.placed = saved.getCompound("placed").copy();
                entry.changes.add(change);
            }
            if (!entry.changes.isEmpty()) {
                state.entries.put(entry.id, entry);
            }
        }
        for (Tag raw : root.getList("latest_placements", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            if (tag.hasUUID("owner") && tag.contains("receipt", Tag.TAG_COMPOUND)) {
                state.latestPlacements.put(tag.getUUID("owner"), PlacementReceipt.load(tag.getCompound("receipt")));
            }
        }
        return state;
    }

    /**
     * Replaces any earlier receipt for the owner with one built from the anchor alone; null
     * arguments are ignored.
     */
    void rememberPlacement(UUID owner, BlockPos anchor) {
        if (owner == null || anchor == null) {
            return;
        }
        latestPlacements.put(owner, new PlacementReceipt(anchor, BlockPos.ZERO, 0));
        setDirty();
    }

    PlacementReceipt latestPlacement(UUID owner) {
        return owner == null ? null : latestPlacements.get(owner);
    }

    /**
     * Marks the data dirty only when a receipt was actually removed.
     */
    void forgetPlacement(UUID owner) {
        if (owner != null && latestPlacements.remove(owner) != null) {
            setDirty();
        }
    }

    /**
     * Caps the store at 64 entries overall and 16 per owner; for example, an owner with 16 entries
     * is refused even when the total is below 64.
     */
    boolean canAdd(UUID ownerId) {
        if (entries.size() >= 64) {
            return false;
        }
        return entries.values().stream().filter(entry -> ownerId.equals(entry.ownerId)).count() < 16;
    }

    /**
     * Adds a plain block-place entry with no runtime, parent action, faction or anchor.
     */
    void add(UUID ownerId, ServerLevel level, long cleanupAt, List<MicroStructureAction.PlacedChange> placedChanges) {
        add(ownerId, level, cleanupAt, placedChanges, null, null, null, null);
    }

    // Adds spawned crew members to the entry. Null/empty is a no-op.
    void recordCrew(UUID entryId, List<UUID> spawned) {
        Entry entry = entryId == null ? null : entries.get(entryId);
        if (entry == null || spawned == null || spawned.isEmpty()) {
            return;
        }
        entry.crew.addAll(spawned);
        setDirty();
    }

    /**
     * Stores both states of each change as NBT and returns the new entry's random id. placedAt is
     * taken from overworld game time whatever the target level, and a null anchor is stored as 0.
     */
    UUID add(UUID ownerId, ServerLevel level, long cleanupAt, List<MicroStructureAction.PlacedChange> placedChanges,
            UUID parentActionId, String faction, JsonObject runtime, BlockPos anchor) {
        Entry entry = new Entry();
        entry.ownerId = ownerId;
        entry.parentActionId = parentActionId;
        entry.faction = faction;
        entry.runtimeJson = runtime == null ? null : runtime.toString();
        entry.anchor = anchor == null ? 0L : anchor.asLong();
        entry.dimension = level.dimension().location().toString();
        entry.placedAt = level.getServer().overworld().getGameTime();
        entry.cleanupAt = cleanupAt;
        for (MicroStructureAction.PlacedChange placed : placedChanges) {
            Change change = new Change();
            change.position = placed.position().asLong();
            change.before = NbtUtils.writeBlockState(placed.before());
            change.placed = NbtUtils.writeBlockState(placed.placed());
            entry.changes.add(change);
        }
        entries.put(entry.id, entry);
        setDirty();
        return entry.id;
    }

    boolean cleanupPending() {
        return !entries.isEmpty();
    }

    /**
     * Pulls every unscheduled or future cleanup forward to now and returns how many changed;
     * entries already due keep their earlier time.
     */
    int requestCleanupAll(long now) {
        int requested = 0;
        for (Entry entry : entries.values()) {
            if (entry.cleanupAt == 0L || entry.cleanupAt > now) {
                entry.cleanupAt = now;
                requested++;
            }
        }
        if (requested > 0) {
            setDirty();
        }
        return requested;
    }

    /**
     * Returns a new list, so callers may iterate it while the map changes, but the entries inside
     * are the live objects.
     */
    Collection<Entry> runtimeEntries() {
        List<Entry> runtime = new ArrayList<>();
        for (Entry entry : entries.values()) {
            if (entry.hasRuntime()) {
                runtime.add(entry);
            }
        }
        return runtime;
    }

    /**
     * Lets code that edits Entry fields directly flag the data for saving.
     */
    void markDirty() {
        setDirty();
    }

    /**
     * Runtime servicing runs before cleanup on every tick, even when no entries exist.
     */
    void tick(MinecraftServer server, long now) {
        MicroStructureRuntime.service(server, this, now);
        if (entries.isEmpty()) {
            return;
        }
        int budget = CLEANUP_BLOCK_BUDGET;
        boolean changed = false;
        // Iterates a copy because finished entries are removed from the map inside the loop.
        for (Entry entry : new ArrayList<>(entries.values())) {
            // Example: with entries needing 100 and 50 restores, the first finishes and the second
            // restores 28, then the remaining 22 follow on the next tick.
            if (budget <= 0) {
                break;
            }
            if (entry.cleanupAt == 0L || now < entry.cleanupAt) {
                continue;
            }
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(entry.dimension)));
            // An unknown or unloaded dimension leaves the entry untouched for a later tick.
            if (level == null) {
                continue;
            }
            while (budget > 0 && entry.cleanupCursor < entry.changes.size()) {
                Change change = entry.changes.get(entry.cleanupCursor);
                BlockPos pos = BlockPos.of(change.position);
                ChunkPos chunk = new ChunkPos(pos);
                // Cleanup never forces a chunk load. A missing chunk is retried without consuming
                // the block budget, so offline chunks cannot cause uncontrolled loading.
                if (!level.getChunkSource().hasChunk(chunk.x, chunk.z)) {
                    break;
                }
                BlockState placed = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), change.placed);
                // The placed state is restored only if the block type still matches; a position
                // the world has since changed is left alone, but the cursor still advances past
                // it.
                if (level.getBlockState(pos).is(placed.getBlock())) {
                    BlockState before = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), change.before);
                    // Restores with full block updates but without item drops from the block being
                    // replaced.
                    level.setBlock(pos, before, Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
                }
                entry.cleanupCursor++;
                budget--;
                changed = true;
            }
            // An entry with no changes at all is removed as soon as it becomes due.
            if (entry.cleanupCursor >= entry.changes.size()) {
                entries.remove(entry.id);
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider provider) {
        ListTag savedEntries = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("id", entry.id);
            tag.putUUID("owner_id", entry.ownerId);
            tag.putString("dimension", entry.dimension);
            tag.putLong("cleanup_at", entry.cleanupAt);
            tag.putInt("cleanup_cursor", entry.cleanupCursor);
            if (entry.parentActionId != null) {
                tag.putUUID("parent_action_id", entry.parentActionId);
            }
            if (entry.faction != null) {
                tag.putString("faction", entry.faction);
            }
            if (entry.runtimeJson != null) {
                tag.putString("runtime_json", entry.runtimeJson);
            }
            tag.putLong("anchor", entry.anchor);
            tag.putString("stage", entry.stage);
            tag.putInt("attempts", entry.attempts);
            tag.putLong("next_attempt_at", entry.nextAttemptAt);
            tag.putLong("next_weapon_at", entry.nextWeaponAt);
            tag.putLong("weapon_release_at", entry.weaponReleaseAt);
            tag.putLong("next_reload_at", entry.nextReloadAt);
            tag.putLong("placed_at", entry.placedAt);
            tag.putString("failure_reason", entry.failureReason);
            ListTag stages = new ListTag();
            for (String stage : entry.completedStages) {
                stages.add(StringTag.valueOf(stage));
            }
            tag.put("completed_stages", stages);
            ListTag crew = new ListTag();
            for (UUID member : entry.crew) {
                crew.add(StringTag.valueOf(member.toString()));
            }
            tag.put("crew", crew);
            ListTag changes = new ListTag();
            for (Change change : entry.changes) {
                CompoundTag saved = new CompoundTag();
                saved.putLong("position", change.position);
                saved.put("before", change.before.copy());
                saved.put("placed", change.placed.copy());
                changes.add(saved);
            }
            tag.put("changes", changes);
            savedEntries.add(tag);
        }
        root.put("entries", savedEntries);
        ListTag placements = new ListTag();
        for (Map.Entry<UUID, PlacementReceipt> placement : latestPlacements.entrySet()) {
            CompoundTag placementTag = new CompoundTag();
            placementTag.putUUID("owner", placement.getKey());
            placementTag.put("receipt", placement.getValue().save());
            placements.add(placementTag);
        }
        root.put("latest_placements", placements);
        return root;
    }
}
