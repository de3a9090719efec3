/*
 * Carries a split ship's stamp onto the fragment that Sable adds right after the split. addBlocks
 * gets a bounding box and a block set. It looks for a journal entry whose live parent sub-level
 * holds the first block's chunk and is owned by that entry's action, then arms a single pending
 * claim. onSubLevelAdded uses up that claim on the next server sub-level. It only applies the
 * stamp when the overworld game tick still matches: it copies user data and name, updates the
 * journal entry and registers the successor. tick prunes old claim records and drops an arm left
 * over from an earlier tick.
 */
package com.cydeto.ambush;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * When Sable splits an AMBUSH-owned ship, arms a claim for that split and stamps the next sub-level
 * added in the same tick with the parent's user data, name and journal bookkeeping.
 */
final class SableSplitRebind implements SubLevelObserver, SubLevelHeatMapManager.SplitListener {
    /**
     * One shared object is used as the split listener and as the observer on every level, so all
     * of them see the same armed claim.
     */
    private static final SableSplitRebind INSTANCE = new SableSplitRebind();
    /**
     * The split listener registration is static, so this flag keeps repeated install calls from
     * adding it twice; observers are added on each call.
     */
    private static boolean splitListenerRegistered;

    /**
     * Maps a parent sub-level id to the tick of its last stamped fragment; tick removes entries
     * once they are more than 200 ticks old.
     */
    private final Map<UUID, Long> successfulClaims = new HashMap<>();
    /**
     * Holds at most one pending claim; each addBlocks call replaces or clears it.
     */
    private Arm armed;

    private SableSplitRebind() {
    }

    static void install(MinecraftServer server) {
        SableSplitFailures.clear();
        if (!splitListenerRegistered) {
            SubLevelHeatMapManager.addSplitListener(INSTANCE);
            splitListenerRegistered = true;
        }
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer sable = SubLevelContainer.getContainer(level);
            if (sable != null) {
                sable.addObserver(INSTANCE);
            }
        }
    }

    static UUID primarySuccessor(UUID original) {
        return SableSplitFailures.primarySuccessor(original);
    }

    static UUID dominantSuccessor(UUID original) {
        return SableSplitFailures.dominantSuccessor(original);
    }

    @Override
    public void addBlocks(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks) {
        // Any earlier claim is dropped first, so every early return below leaves nothing armed.
        disarm();
        if (!(level instanceof ServerLevel serverLevel) || bounds == null
                || blocks == null || blocks.isEmpty()) {
            return;
        }
        ServerSubLevelContainer sable = SubLevelContainer.getContainer(serverLevel);
        if (sable == null) {
            return;
        }
        // The first block from the collection's iterator is the probe; its chunk must lie inside
        // the parent's plot.
        BlockPos sourceAnchor = blocks.iterator().next().immutable();
        ChunkPos probeChunk = new ChunkPos(sourceAnchor);
        MinecraftServer server = serverLevel.getServer();
        // Only the first entry that passes every check is used; a null user-data tag ends the scan
        // instead of trying the next entry.
        for (ShipRecord entry : ShipOperationJournal.get(server).entries()) {
            UUID parentId = entry.handle.subLevelId;
            if (parentId == null
                    || !(sable.getSubLevel(parentId) instanceof ServerSubLevel parent)
                    || parent.isRemoved()
                    || !parent.getPlot().contains(probeChunk)
                    || !ShipCleanup.ownedBy(parent, entry.actionId)) {
                continue;
            }
            SableSplitFailures.capture(parent);
            SableSplitFailures.Component component =
                    SableSplitFailures.component(parentId, entry, blocks);
            CompoundTag stamp = parent.getUserDataTag();
            if (stamp == null) {
                return;
            }
            // The copied tag shields the fragment from later edits to the parent; the bounds
            // become two inclusive corner positions, and the overworld game time fixes the tick
            // the claim is valid for.
            armed = new Arm(parentId, entry, parent, stamp.copy(),
                    "AMBUSH " + entry.structureKey, component, sourceAnchor,
                    new BlockPos(bounds.minX(), bounds.minY(), bounds.minZ()),
                    new BlockPos(bounds.maxX(), bounds.maxY(), bounds.maxZ()),
                    server.overworld().getGameTime());
            return;
        }
    }

    @Override
    public void onSubLevelAdded(SubLevel subLevel) {
        if (armed == null || !(subLevel instanceof ServerSubLevel successor)) {
            return;
        }
        Arm claim = armed;
        // Disarming before the tick check means the first server sub-level added consumes the
        // claim even when it arrives too late to be stamped.
        disarm();
        if (successor.getLevel().getServer().overworld().getGameTime() != claim.tick) {
            return;
        }
        successor.setUserDataTag(claim.stamp.copy());
        successor.setName(claim.name);
        UUID successorId = successor.getUniqueId();
        claim.entry.resources.childSubLevelIds.add(successorId);
        claim.entry.eventLastFired.put("child_seen:" + successorId, claim.tick);
        // The quiet window ends 40 ticks after the split, so a split at tick 1000 stays quiet
        // until 1040.
        claim.entry.eventLastFired.put("ship:split_quiet_until", claim.tick + 40L);
        int baseline = claim.entry.resources.baselineBlocks.size();
        // A split counts as dominant when retained authored blocks are at least two thirds of the
        // baseline, checked in long arithmetic without division: with a baseline of 30, 20
        // retained blocks pass (60 >= 60) and 19 fail. An empty baseline skips crew and glue
        // carry-over.
        if (baseline > 0 && claim.component.retainedAuthoredBlocks * 3L >= baseline * 2L) {
            SableShipRuntimeAdapter.preserveCrewAcrossDominantSplit(claim.parent, claim.entry);
            SableShipRuntimeAdapter.carryGlueAcrossDominantSplit(successor.getLevel(), claim.entry,
                    claim.sourceAnchor, claim.sourceMin, claim.sourceMax, successor);
        }
        // Hardware is invalidated for every stamped fragment, dominant or not.
        SableShipRuntimeAdapter.invalidateHardware(claim.entry.actionId);
        ShipOperationJournal.get(successor.getLevel().getServer()).changed();
        SableSplitFailures.registerSuccessor(claim.parentId, successorId,
                claim.entry.actionId, claim.component, claim.tick);
        successfulClaims.put(claim.parentId, claim.tick);
        Ambush.debug("Stamped AMBUSH split fragment: action={} parent={} fragment={} "
                        + "retained_authored_blocks={} component_blocks={}",
                claim.entry.actionId, claim.parentId, successorId,
                claim.component.retainedAuthoredBlocks, claim.component.blocks);
    }

    @Override
    public void tick(SubLevelContainer container) {
        // A claim recorded at tick 1000 survives through tick 1200 and is removed at 1201.
        long now = container.getLevel().getGameTime();
        successfulClaims.entrySet().removeIf(entry -> now - entry.getValue() > 200L);
        if (armed != null && now != armed.tick) {
            disarm();
        }
    }

    private void disarm() {
        armed = null;
    }

    /**
     * Snapshot taken at split time of everything onSubLevelAdded needs, so it never reads the
     * parent's state again.
     */
    private record Arm(UUID parentId, ShipRecord entry, ServerSubLevel parent,
            CompoundTag stamp, String name, SableSplitFailures.Component component,
            BlockPos sourceAnchor, BlockPos sourceMin, BlockPos sourceMax, long tick) {
    }
}
