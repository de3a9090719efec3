/*
 * Tears down every entity and sub-level stamped with a ship's action id, spreading the work over
 * repeated calls. remove discards owned entities, then runs up to eight sweeps. Each sweep
 * refreshes the child id list from loaded owned sub-levels, quiets their split handling and
 * disassembles assembled swivel bearings. It then refreshes again, releases ropes and removes
 * children before the parent. Success needs a clean sweep on two different game ticks, tracked by
 * a marker in entry.eventLastFired, so callers keep calling remove until it returns true. ownedBy,
 * which reads the ambush_action_id UUID from a sub-level's user data, is the ownership test
 * everywhere.
 */
package com.cydeto.ambush;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class ShipCleanup {
    /**
     * Returns true only once an empty family is confirmed on a later tick than first seen.
     * Example: a clean sweep at tick 100 stores the marker 100 and returns false; at tick 101 it
     * finds 100 < 101 and returns true; a second call at tick 100 rewrites 100 and still returns
     * false.
     */
    static boolean remove(ServerLevel level, ShipRecord entry, SubLevelLoadingTicketType<String> ticketType) {
        // Walks a copy because the set is cleared right after. An entity is discarded only if it
        // also carries the ambush_action_ tag with the dash-free action id, so an unrelated entity
        // that happens to hold a listed UUID is left alone. Unloaded entities are forgotten too.
        for (UUID id : new ArrayList<>(entry.resources.ownedEntityIds)) {
            Entity entity = level.getEntity(id);
            if (entity != null && entity.getTags().contains("ambush_action_" + compact(entry.actionId))) {
                entity.discard();
            }
        }
        entry.resources.ownedEntityIds.clear();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        // Owned entities are already gone at this point even though the sub-level part is reported
        // as unfinished.
        if (container == null) return false;
        // Bounded so sub-levels that keep reappearing end in the warning below and a later retry,
        // instead of looping forever.
        for (int pass = 0; pass < 8; pass++) {
            collectLoadedOwnedSubLevels(container, entry);
            quietOwnedSubLevels(container, entry);
            disassembleSwivelBearings(container, entry);
            // Collects and quiets again before removal so the removal list matches the container
            // as it is after bearing disassembly.
            collectLoadedOwnedSubLevels(container, entry);
            quietOwnedSubLevels(container, entry);
            boolean removedThisPass = ListOrder.removeChildrenFirst(level, container, entry, ticketType);
            collectLoadedOwnedSubLevels(container, entry);
            // Needs both a fully successful removal and no owned sub-level still loaded after the
            // final re-collect.
            if (removedThisPass && !hasLoadedOwnedSubLevels(container, entry)) {
                long now = level.getGameTime();
                long firstEmpty = entry.eventLastFired.getOrDefault("cleanup:empty_family_seen", -1L);
                if (firstEmpty >= 0 && firstEmpty < now) {
                    return true;
                }
                entry.eventLastFired.put("cleanup:empty_family_seen", now);
                return false;
            }
            // Any unclean pass drops the marker, so the two-tick confirmation must start over from
            // a new clean sweep.
            entry.eventLastFired.remove("cleanup:empty_family_seen");
        }
        // The child count is whatever stayed in childSubLevelIds after the last pass, i.e. ids
        // whose removal failed.
        Ambush.LOGGER.warn("Deferring AMBUSH ship-family cleanup because owned split fragments remain after bounded sweep: action={} children={}", entry.actionId, entry.resources.childSubLevelIds.size());
        return false;
    }

    /**
     * Scans the whole container rather than the recorded ids, so owned fragments not yet in
     * childSubLevelIds are also quieted.
     */
    private static void quietOwnedSubLevels(ServerSubLevelContainer container,
                                            ShipRecord entry) {
        for (ServerSubLevel owned : new ArrayList<>(container.getAllSubLevels())) {
            if (owned == null || owned.isRemoved() || !ownedBy(owned, entry.actionId)) continue;
            SableSplitFailures.quietSplits(owned.getUniqueId(), 10000L);
        }
    }

    /**
     * Only adds ids; pruning happens in removeChildrenFirst. The parent id is excluded so the
     * parent is removed last, by its own step.
     */
    private static void collectLoadedOwnedSubLevels(ServerSubLevelContainer container,
                                                    ShipRecord entry) {
        UUID parentId = entry.handle.subLevelId;
        for (ServerSubLevel owned : new ArrayList<>(container.getAllSubLevels())) {
            if (owned == null || owned.isRemoved() || !ownedBy(owned, entry.actionId)) continue;
            UUID id = owned.getUniqueId();
            if (!id.equals(parentId)) entry.resources.childSubLevelIds.add(id);
        }
    }

    /**
     * Counts the parent too, so true also means the parent is still loaded.
     */
    private static boolean hasLoadedOwnedSubLevels(ServerSubLevelContainer container,
                                                   ShipRecord entry) {
        for (ServerSubLevel owned : new ArrayList<>(container.getAllSubLevels())) {
            if (owned != null && !owned.isRemoved() && ownedBy(owned, entry.actionId))
                return true;
        }
        return false;
    }


    /**
     * Disassembles assembled swivel bearings on the owned sub-levels before they are removed.
     */

    private static void disassembleSwivelBearings(ServerSubLevelContainer container, ShipRecord entry) {
        // The LinkedHashSet keeps child order and drops the parent id if it is already listed
        // among the children.
        var ids = new LinkedHashSet<UUID>(entry.resources.childSubLevelIds);
        if (entry.handle.subLevelId != null) ids.add(entry.handle.subLevelId);
        int found = 0, disassembled = 0;
        for (UUID id : ids) {
            var raw = container.getSubLevel(id);
            // Unloaded, removed or foreign ids are skipped silently; they are retried on the next
            // pass.
            if (!(raw instanceof ServerSubLevel sub) || sub.isRemoved()
                    || !ownedBy(sub, entry.actionId)) continue;
            ServerLevelPlot plot = sub.getPlot();
            if (plot == null) continue;
            BoundingBox3ic b = plot.getBoundingBox();
            EmbeddedPlotLevelAccessor access = plot.getEmbeddedLevelAccessor();
            if (b == null || access == null) continue;
            BlockPos center = plot.getCenterBlock();
            // Visits every position of the inclusive bounding box, so the cost grows with the box
            // volume, not the block count.
            for (int x = b.minX(); x <= b.maxX(); x++) {
                for (int y = b.minY(); y <= b.maxY(); y++) {
                    for (int z = b.minZ(); z <= b.maxZ(); z++) {
                        // Turns each box position into an offset from the plot's center block,
                        // which is the form used here for both accessor lookups.
                        BlockPos pos = new BlockPos(x, y, z).subtract(center);
                        BlockState state = access.getBlockState(pos);
                        if (state.isAir()) continue;
                        String blockId = BuiltInRegistries.BLOCK.getKey(
                                state.getBlock()).toString();
                        // Matches by registry id string, so the bearing class is never referenced
                        // at compile time.
                        if (!"simulated:swivel_bearing".equals(blockId)) continue;
                        found++;
                        BlockEntity bearing = access.getBlockEntity(pos);
                        if (bearing == null) continue;
                        try {
                            // Looks up public isAssembled and disassemble on the block entity's
                            // runtime class; only a Boolean true result leads to disassembly.
                            Object assembled = bearing.getClass()
                                    .getMethod("isAssembled")
                                    .invoke(bearing);
                            if (Boolean.TRUE.equals(assembled)) {
                                bearing.getClass().getMethod("disassemble")
                                        .invoke(bearing);
                                disassembled++;
                            }
                        } catch (ReflectiveOperationException
                                 | RuntimeException failure) {
                            // A failure on one bearing is logged and the scan goes on with the
                            // remaining positions.
                            Ambush.LOGGER.warn("Could not disassemble Simulated swivel bearing during teardown: action={} sublevel={} pos={} error={}", entry.actionId, id, pos, failure.toString());
                        }
                    }
                }
            }
        }
        if (found > 0) {
            Ambush.debug(
                    "Swivel-bearing teardown diagnostic: action={} sublevels={} found={} disassembled={}",
                    entry.actionId, ids.size(), found, disassembled);
        }
    }

    /**
     * Removes the ship family children first and the parent last, pruning the child list as
     * removals succeed.
     */
    private static final class ListOrder {



        /**
         * Ropes are released on every recorded child and the parent before any removal. Returns
         * true only if no child or parent removal failed.
         */
        static boolean removeChildrenFirst(ServerLevel level,
                                           ServerSubLevelContainer container, ShipRecord entry, SubLevelLoadingTicketType<String> ticketType) {
            boolean allRemoved = true;
            int released = 0;
            for (UUID child : new ArrayList<>(entry.resources.childSubLevelIds)) {
                released += RopeController.releaseRopes(level, child);
            }
            if (entry.handle.subLevelId != null) {
                released += RopeController.releaseRopes(level, entry.handle.subLevelId);
            }
            if (released > 0) {
                Ambush.LOGGER.info(
                        "Released {} rope strand(s) before ship teardown: action={}",
                        released, entry.actionId);
            } else {
                Ambush.debug(
                        "Rope release found no strands for action={} (children={} parent={})",
                        entry.actionId,
                        entry.resources.childSubLevelIds.size(),
                        entry.handle.subLevelId);
            }
            ArrayList<UUID> removedChildren = new ArrayList<>();
            for (UUID childId : new ArrayList<>(entry.resources.childSubLevelIds)) {
                SubLevel child = container.getSubLevel(childId);
                // Ids that no longer resolve to a server sub-level with this action id count as
                // already gone and are pruned.
                if (!(child instanceof ServerSubLevel sub)
                        || !ShipCleanup.ownedBy(sub, entry.actionId)) {
                    removedChildren.add(childId);
                    continue;
                }
                if (removeGuarded(level, container, sub, ticketType, entry)) {
                    removedChildren.add(childId);
                } else {
                    allRemoved = false;
                }
            }
            // Failed children stay listed so the next pass or call retries them.
            entry.resources.childSubLevelIds.removeAll(removedChildren);


            SubLevel parent = entry.handle.subLevelId == null ? null : container.getSubLevel(entry.handle.subLevelId);
            // A parent that is missing or not owned counts as removed; only a rejected removal
            // fails the result.
            if (parent instanceof ServerSubLevel sub
                    && ShipCleanup.ownedBy(sub, entry.actionId)
                    && !removeGuarded(level, container, sub, ticketType, entry)) {
                allRemoved = false;
            }
            // The held-ticket flag is cleared only after a fully successful round.
            if (allRemoved) entry.resources.ticketHeld = false;
            return allRemoved;
        }

        /**
         * Already removed counts as success. The force-load ticket keyed by the action id string
         * is released before removal, and any runtime failure is logged and reported as false so
         * the caller retries.
         */
        static boolean removeGuarded(ServerLevel level,
                                     ServerSubLevelContainer container, ServerSubLevel sub, SubLevelLoadingTicketType<String> ticketType, ShipRecord entry) {
            if (sub.isRemoved()) return true;
            try {


                container.removeForceLoadTicket(sub, ticketType, entry.actionId.toString());

                container.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
                return true;
            } catch (RuntimeException failed) {
                Ambush.LOGGER.warn("Sable rejected AMBUSH ship sub-level removal during teardown: action={} sublevel={} reason={}", entry.actionId, sub.getUniqueId(), failed.toString());
                return false;
            }
        }
    }




    /**
     * Returns the parent sub-level only if it is loaded as a ServerSubLevel and stamped with this
     * record's action id; any null input or mismatch gives null.
     */
    static ServerSubLevel ownedSubLevel(ServerLevel level, ShipRecord record) {
        if (level == null || record == null || record.handle.subLevelId == null) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        SubLevel sub = container.getSubLevel(record.handle.subLevelId);
        return sub instanceof ServerSubLevel s && ownedBy(s, record.actionId) ? s : null;
    }

    /**
     * A missing user data tag or missing key means not owned.
     */
    static boolean ownedBy(ServerSubLevel subLevel, UUID actionId) {
        CompoundTag data = subLevel.getUserDataTag();
        return data != null && data.hasUUID("ambush_action_id") && actionId.equals(data.getUUID("ambush_action_id"));
    }

    /**
     * Turns the 36-character UUID form into its 32 hex digits, as used in the ambush_action_
     * entity tag.
     */
    static String compact(UUID value) { return value.toString().replace("-", ""); }

    private ShipCleanup() {}
}
