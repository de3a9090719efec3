/*
 * Keeps bounded, synchronized bookkeeping about ambush ships that split into several sub-levels. A
 * tombstone per parent sub-level id stores a snapshot taken by capture, then the successor
 * children with their scored Components; registerSuccessor keeps the best-scoring child as
 * primary. Later flags record the failure, the primary's rebound and whether the dominant child
 * was followed, which pending, recorded and dominantSuccessor read back. A separate map holds
 * timed quiet windows per id. Both maps hold at most 256 entries and drop the oldest-inserted
 * first. For component's translation to see the parent's real plot origin, capture has to run
 * before it.
 */
package com.cydeto.ambush;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public final class SableSplitFailures {
    /**
     * Caps both the tombstone map and the quiet-window map.
     */
    private static final int MAX_TOMBSTONES = 256;
    private static final Map<UUID, Tombstone> TOMBSTONES = new LinkedHashMap<>();

    private SableSplitFailures() {
    }

    private static final Map<UUID, Long> ASSEMBLY_QUIET = new LinkedHashMap<>();

    public static synchronized void quietSplits(UUID id, long durationMs) {
        if (id == null) return;
        long until = System.currentTimeMillis() + Math.max(0, durationMs);
        // Merging with max keeps the later deadline, so a shorter request never cuts short a
        // longer quiet window; negative durations count as zero.
        ASSEMBLY_QUIET.merge(id, until, Math::max);
        while (ASSEMBLY_QUIET.size() > MAX_TOMBSTONES) ASSEMBLY_QUIET.remove(ASSEMBLY_QUIET.keySet().iterator().next());
    }

    public static synchronized boolean splitsQuiet(UUID id) {
        if (id == null) return false;
        Long until = ASSEMBLY_QUIET.get(id);
        if (until == null) return false;
        // A window expires exactly at its deadline, and expired entries are removed lazily here.
        if (System.currentTimeMillis() >= until) { ASSEMBLY_QUIET.remove(id); return false; }
        return true;
    }

    public static synchronized void resumeSplits(UUID id) {
        if (id != null) ASSEMBLY_QUIET.remove(id);
    }

    /**
     * Not synchronized because it touches neither map; it reads the operation journal and blocks
     * splits only for the four listed structure keys.
     */
    public static boolean preventOperationalSplit(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.getLevel() == null) return false;
        UUID id = subLevel.getUniqueId();
        ShipOperationJournal journal = ShipOperationJournal.get(subLevel.getLevel().getServer());
        for (ShipRecord record : journal.entries()) {
            if (!record.isOperational()) continue;
            // Matches the record owning the sub-level directly or listing it as a child sub-level.
            if (!record.handle.subLevelId.equals(id) && !record.resources.childSubLevelIds.contains(id)) continue;
            // A record without structure_key gets an empty key, which matches none of the
            // protected structures.
            String key = record.action().has("structure_key") ? record.action().get("structure_key").getAsString() : "";
            if (Set.of("redsail_medium", "cast_iron_frigate", "bogged_balloon_big", "cast_iron_phantom")
                .contains(key)) return true;
        }
        return false;
    }

    public static synchronized void capture(ServerSubLevel parent) {
        if (parent == null) {
            return;
        }
        CompoundTag tag = parent.getUserDataTag();
        // Only sub-levels stamped with an ambush action UUID get a tombstone.
        if (tag == null || !tag.hasUUID("ambush_action_id")) {
            return;
        }
        UUID parentId = parent.getUniqueId();
        // Existing tombstones are updated in place, so successors recorded earlier survive a
        // second capture.
        Tombstone tombstone = TOMBSTONES.computeIfAbsent(parentId, Tombstone::new);
        tombstone.actionId = tag.getUUID("ambush_action_id");
        tombstone.stamp = tag.copy();
        tombstone.name = parent.getName();
        BlockPos plotCenter = parent.getPlot() == null ? null : parent.getPlot().getCenterBlock();
        // A missing plot leaves origin ZERO, fingerprint 0 and zero chunk and contraption counts.
        tombstone.plotOrigin = plotCenter == null ? BlockPos.ZERO : plotCenter.immutable();
        BoundingBox3ic box = parent.getPlot() == null ? null : parent.getPlot().getBoundingBox();
        tombstone.plotFingerprint = box == null ? 0L : fingerprint(box);
        tombstone.loadedChunks = parent.getPlot() == null ? 0 : parent.getPlot().getLoadedChunks().size();
        tombstone.contraptions = parent.getPlot() == null ? 0 : parent.getPlot().getContraptions().size();
        trim();
    }

    /**
     * Scores one child piece against the authored ship and, as a side effect, creates or updates
     * the parent's tombstone with the action id and authored block count.
     */
    static synchronized Component component(UUID parentId, ShipRecord authored,
                                            Collection<BlockPos> childPositions) {
        if (parentId == null || authored == null || childPositions == null || childPositions.isEmpty()) {
            return Component.EMPTY;
        }
        // If capture never ran, plotOrigin is still ZERO, so child positions get shifted by the
        // baseline origin alone.
        Tombstone tombstone = TOMBSTONES.computeIfAbsent(parentId, Tombstone::new);
        tombstone.actionId = authored.actionId;
        tombstone.authoredBlocks = authored.resources.baselineBlocks.size();
        int retained = 0;
        long fingerprint = 0L;
        BlockPos baselineOrigin = authored.resources.baselinePlotOrigin;
        BlockPos parentOrigin = tombstone.plotOrigin;
        for (BlockPos child : childPositions) {
            long key = child.asLong();
            // XOR of mixed positions makes the fingerprint independent of iteration order.
            fingerprint ^= mix(key);
            BlockPos baselineEquivalent = baselinePosition(child, parentOrigin,
                baselineOrigin);
            if (authored.resources.baselineBlocks.contains(baselineEquivalent.asLong())) {
                retained++;
            }
        }
        return new Component(childPositions.size(), retained, fingerprint);
    }

    static BlockPos baselinePosition(BlockPos childPosition, BlockPos parentPlotOrigin,
                                     BlockPos baselinePlotOrigin) {
        if (childPosition == null || parentPlotOrigin == null || baselinePlotOrigin == null) {
            return childPosition;
        }
        // Shifts a child block from the parent plot into the baseline plot: parent origin
        // (100,64,100), baseline (0,64,0) and child (101,65,100) give (1,65,0).
        return childPosition.offset(baselinePlotOrigin.getX() - parentPlotOrigin.getX(),
            baselinePlotOrigin.getY() - parentPlotOrigin.getY(),
            baselinePlotOrigin.getZ() - parentPlotOrigin.getZ());
    }

    static synchronized void registerSuccessor(UUID parentId, UUID childId, UUID actionId,
                                               Component component, long readyGameTime) {
        if (parentId == null || childId == null || actionId == null) {
            return;
        }
        Tombstone tombstone = TOMBSTONES.computeIfAbsent(parentId, Tombstone::new);
        tombstone.actionId = actionId;
        // A null component is stored as EMPTY, but better() rejects null, so it can only become
        // primary when no primary exists yet.
        tombstone.successors.put(childId, component == null ? Component.EMPTY : component);
        // The primary changes only when the new child scores strictly better than the current
        // primary's stored component.
        if (tombstone.primary == null ||
            better(component, tombstone.successors.get(tombstone.primary))) {
            tombstone.primary = childId;
        }
        tombstone.updatedAt = readyGameTime;
        trim();
    }

    public static synchronized void record(UUID parentId, long wallClockMillis) {
        if (parentId == null) {
            return;
        }
        Tombstone tombstone = TOMBSTONES.get(parentId);
        // Failures are only recorded for tombstones that already know their action; an unknown
        // parent is ignored, not created.
        if (tombstone == null || tombstone.actionId == null) {
            return;
        }
        tombstone.failed = true;
        tombstone.failedAt = wallClockMillis;
        trim();
    }

    static synchronized UUID primarySuccessor(UUID parentId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        return tombstone == null ? null : tombstone.primary;
    }

    static synchronized UUID dominantSuccessor(UUID parentId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        if (tombstone == null || tombstone.dominantFollowed || tombstone.primary == null) {
            return null;
        }
        if (tombstone.authoredBlocks <= 0) {
            return null;
        }
        Component component = tombstone.successors.get(tombstone.primary);
        if (component == null) {
            return null;
        }
        // Needs at least two thirds of the authored blocks kept: 60 of 90 passes (180 ≥ 180) and
        // 59 fails; long arithmetic avoids int overflow.
        return component.retainedAuthoredBlocks * 3L >= tombstone.authoredBlocks * 2L
            ? tombstone.primary : null;
    }

    static synchronized void followedDominant(UUID parentId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        // After this, dominantSuccessor returns null for the parent, so the dominant child is
        // handed out only until it has been followed.
        if (tombstone != null) tombstone.dominantFollowed = true;
    }

    static synchronized boolean pending(UUID parentId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        // A failure stays pending until rebound marks the current primary as bound again.
        return tombstone != null && tombstone.failed && !tombstone.primaryRebound;
    }

    static synchronized boolean recorded(UUID parentId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        return tombstone != null && tombstone.failed;
    }

    static synchronized void rebound(UUID parentId, UUID childId) {
        Tombstone tombstone = TOMBSTONES.get(parentId);
        // Rebounds of any child other than the current primary are ignored.
        if (tombstone == null || childId == null || !childId.equals(tombstone.primary)) {
            return;
        }
        tombstone.primaryRebound = true;
    }

    static synchronized Set<UUID> descendants(UUID actionId) {
        if (actionId == null) {
            return Set.of();
        }
        Set<UUID> children = new LinkedHashSet<>();
        for (Tombstone tombstone : TOMBSTONES.values()) {
            if (actionId.equals(tombstone.actionId)) {
                // Collects children from every tombstone of the action, not only from a single
                // parent.
                children.addAll(tombstone.successors.keySet());
            }
        }
        return Collections.unmodifiableSet(children);
    }

    static synchronized void clearAction(UUID actionId) {
        if (actionId == null) {
            return;
        }
        // Quiet windows are not keyed by action, so they stay until clear() runs.
        TOMBSTONES.entrySet().removeIf(entry -> actionId.equals(entry.getValue().actionId));
    }

    static synchronized void clear() {
        TOMBSTONES.clear();
        ASSEMBLY_QUIET.clear();
    }

    private static boolean better(Component candidate, Component current) {
        if (candidate == null) {
            return false;
        }
        if (current == null) {
            return true;
        }
        // Ties are broken by retained authored blocks, then total blocks, then the lower unsigned
        // fingerprint, so the same pieces always pick the same primary.
        if (candidate.retainedAuthoredBlocks != current.retainedAuthoredBlocks) {
            return candidate.retainedAuthoredBlocks > current.retainedAuthoredBlocks;
        }
        if (candidate.blocks != current.blocks) {
            return candidate.blocks > current.blocks;
        }
        return Long.compareUnsigned(candidate.fingerprint, current.fingerprint) < 0;
    }

    private static long fingerprint(BoundingBox3ic box) {
        long value = 17L;
        // A 31-multiplier hash of the six box bounds; overflow simply wraps.
        value = 31L * value + box.minX();
        value = 31L * value + box.minY();
        value = 31L * value + box.minZ();
        value = 31L * value + box.maxX();
        value = 31L * value + box.maxY();
        value = 31L * value + box.maxZ();
        return value;
    }

    private static long mix(long value) {
        // Scrambles the bits of a packed position so that neighbouring blocks add very different
        // values to the XOR fingerprint.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    private static void trim() {
        // Updating an existing key in a LinkedHashMap keeps its insertion slot, so the
        // earliest-created tombstone goes first even if it changed recently.
        while (TOMBSTONES.size() > MAX_TOMBSTONES) {
            TOMBSTONES.remove(TOMBSTONES.keySet().iterator().next());
        }
    }

    static final class Component {
        /**
         * Shared zero score used for missing or empty inputs.
         */
        static final Component EMPTY = new Component(0, 0, 0L);

        final int blocks;
        final int retainedAuthoredBlocks;
        final long fingerprint;

        Component(int blocks, int retainedAuthoredBlocks, long fingerprint) {
            this.blocks = blocks;
            this.retainedAuthoredBlocks = retainedAuthoredBlocks;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Per-parent split state; parentId is fixed, and every other field is filled in by capture,
     * component, registerSuccessor and the flag setters.
     */
    private static final class Tombstone {
        final UUID parentId;
        UUID actionId;
        CompoundTag stamp;
        String name;
        BlockPos plotOrigin = BlockPos.ZERO;
        long plotFingerprint;
        int loadedChunks;
        int contraptions;
        int authoredBlocks;
        long updatedAt;
        long failedAt;
        boolean failed;
        boolean primaryRebound;
        boolean dominantFollowed;
        UUID primary;
        /**
         * Insertion-ordered children mapped to their scores; primary is always one of these keys
         * or null.
         */
        final Map<UUID, Component> successors = new LinkedHashMap<>();

        Tombstone(UUID parentId) {
            this.parentId = parentId;
        }
    }
}
