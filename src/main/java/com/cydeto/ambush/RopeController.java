package com.cydeto.ambush;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Reflection-based contact point with the optional Simulated mod. Keeping every Simulated type
 * behind reflection means Simulated being absent just disables rope links.
 */
final class RopeController {

    /**
     * The class is looked up by name and matched with isInstance, so this class loads and runs
     * even when Simulated is not installed.
     */
    private static final String HOLDER_INTERFACE =
            "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity";
    private static final String BEHAVIOR_CLASS =
            "dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior";
    private static final String WINCH_BLOCK_ENTITY =
            "dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity";

    /**
     * Null means not yet resolved. Once true or false is stored it is returned as is, so a failed
     * lookup is never retried.
     */
    private static Boolean available;
    private static Method getBehavior;
    private static Method createRope;
    private static Method isAttached;
    private static Method ownsRope;
    private static Method detachRope;

    // Strand registry: reading the level rope manager's strand list directly can release strands
    // whose holder block was already destroyed, which holder-based detach cannot reach.
    private static final String MANAGER_CLASS =
            "dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager";
    private static final String STRAND_CLASS =
            "dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand";
    private static final String ATTACHMENT_CLASS =
            "dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment";
    private static Method managerGetOrCreate;
    private static Method managerAllStrands;
    private static Method managerRemoveStrand;
    private static Method strandUuid;
    private static Method strandAttachments;
    /** strand.removeConstraints(), called on each strand before it is removed from the manager. */
    private static Method strandRemoveConstraints;
    private static Method attachmentSubLevelId;
    /** True when every strand-registry method resolved; otherwise the holder-based path still works. */
    private static boolean strandRegistryReady;

    private RopeController() {}

    /** Resolves the reflection handles once. False whenever Simulated is missing or changed shape. */
    private static synchronized boolean resolve() {
        // Every public entry point goes through here. The lock makes the method handles below
        // visible to any thread that gets past this check.
        if (available != null) {
            return available;
        }
        try {
            Class<?> holder = Class.forName(HOLDER_INTERFACE);
            Class<?> behavior = Class.forName(BEHAVIOR_CLASS);
            getBehavior = holder.getMethod("getBehavior");
            // The arguments are the behavior of the other endpoint and a boolean. linkRope always
            // passes false.
            createRope = behavior.getMethod("createRope", behavior, boolean.class);
            isAttached = behavior.getMethod("isAttached");
            ownsRope = behavior.getMethod("ownsRope");
            detachRope = behavior.getMethod("detachRope");
            // Registry lookups are nested so that a missing registry only turns off that path. The
            // holder methods above stay usable and available still becomes true.
            try {
                Class<?> manager = Class.forName(MANAGER_CLASS);
                Class<?> strand = Class.forName(STRAND_CLASS);
                Class<?> attachment = Class.forName(ATTACHMENT_CLASS);
                managerGetOrCreate = manager.getMethod("getOrCreate", Level.class);
                managerAllStrands = manager.getMethod("getAllStrands");
                managerRemoveStrand = manager.getMethod("removeStrand", UUID.class);
                strandUuid = strand.getMethod("getUUID");
                strandAttachments = strand.getMethod("getAttachments");
                strandRemoveConstraints = strand.getMethod("removeConstraints");
                attachmentSubLevelId = attachment.getMethod("subLevelID");
                strandRegistryReady = true;
            } catch (ReflectiveOperationException registryAbsent) {
                strandRegistryReady = false;
                Ambush.LOGGER.warn("Simulated rope strand registry not found ({}); falling back to per-holder detach, which cannot release a strand whose holder block was destroyed",
                        registryAbsent.toString());
            }
            available = true;
        } catch (ClassNotFoundException absent) {
            available = false;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            // Simulated is present but no longer looks like what this controller was built against.
            Ambush.LOGGER.warn("Simulated rope API is present but not the expected shape; rope links are disabled: {}",
                    failure.toString());
            available = false;
        }
        return available;
    }

    static boolean supported() {
        return resolve();
    }

    /** True only when {@code blockEntity} is a Simulated rope endpoint (rope_winch / rope_connector). */
    static boolean canHoldRope(BlockEntity blockEntity) {
        if (blockEntity == null || !resolve()) {
            return false;
        }
        try {
            return Class.forName(HOLDER_INTERFACE).isInstance(blockEntity);
        } catch (ClassNotFoundException | RuntimeException failure) {
            return false;
        }
    }

    /** True only for a rope_winch — Simulated cannot strand two of these together. */
    static boolean isWinch(BlockEntity blockEntity) {
        // This matches the class name instead of loading a class, so it works without resolve().
        return blockEntity != null && blockEntity.getClass().getName().endsWith("RopeWinchBlockEntity");
    }

    static boolean hasRope(BlockEntity blockEntity) {
        if (!canHoldRope(blockEntity)) {
            return false;
        }
        try {
            Object behavior = getBehavior.invoke(blockEntity);
            // Boolean.TRUE.equals treats a null or non-Boolean result as not attached.
            return behavior != null && Boolean.TRUE.equals(isAttached.invoke(behavior));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /** True when the holder behavior of {@code blockEntity} reports that it owns its rope strand. */
    static boolean ownsRope(BlockEntity blockEntity) {
        if (!canHoldRope(blockEntity)) {
            return false;
        }
        try {
            Object behavior = getBehavior.invoke(blockEntity);
            return behavior != null && Boolean.TRUE.equals(ownsRope.invoke(behavior));
        } catch (ReflectiveOperationException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Asks Simulated to attach two rope endpoints with a strand. Returns false when either side is
     * not a supported holder (a rejection worth a warn log, not an exception).
     */
    static boolean linkRope(BlockEntity winch, BlockEntity connector, BlockPos winchPos, BlockPos connectorPos) {
        if (!resolve()) {
            return false;
        }
        if (!canHoldRope(winch) || !canHoldRope(connector)) {
            Ambush.LOGGER.warn("Rope link skipped: one end is not a Simulated rope holder: winch={} ({}) connector={} ({})",
                    winchPos, describe(winch), connectorPos, describe(connector));
            return false;
        }
        // At least one endpoint must be a non-winch; winch-to-winch is rejected here with a warn.
        if (isWinch(winch) && isWinch(connector)) {
            Ambush.LOGGER.warn("Rope link skipped: Simulated cannot rope two winches together; one end must be a rope_connector: {} and {}",
                    winchPos, connectorPos);
            return false;
        }
        // Idempotent success: both ends already strung counts as linked.
        if (hasRope(winch) && hasRope(connector)) {
            return true;
        }
        try {
            Object winchBehavior = getBehavior.invoke(winch);
            Object connectorBehavior = getBehavior.invoke(connector);
            if (winchBehavior == null || connectorBehavior == null) {
                return false;
            }
            // Only a Boolean.TRUE result counts as created.
            boolean created = Boolean.TRUE.equals(createRope.invoke(winchBehavior, connectorBehavior, false));
            if (created && Ambush.debugLogging()) {
                Object winchLevel = winch.getLevel();
                Object connectorLevel = connector.getLevel();
                Ambush.debug("Rope strand created: {} and {} same_body={} attached={}/{}",
                        winchPos, connectorPos, winchLevel == connectorLevel,
                        hasRope(winch), hasRope(connector));
            }
            // A reported success without both ends attached is treated as a failed link.
            if (created && (!hasRope(winch) || !hasRope(connector))) {
                Ambush.LOGGER.warn("Rope link reported success but no strand is attached: {} and {} (both ends on one body cannot hold a Simulated strand)",
                        winchPos, connectorPos);
                return false;
            }
            if (!created) {
                Ambush.LOGGER.warn("Simulated refused a rope link (already attached, same holder, or beyond max_rope_range): winch={} connector={} separation={}",
                        winchPos, connectorPos, String.format(Locale.ROOT, "%.1f", Math.sqrt(winchPos.distSqr(connectorPos))));
            }
            return created;
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Ambush.LOGGER.warn("Rope link failed: winch={} connector={} error={}", winchPos, connectorPos, failure.toString());
            return false;
        }
    }

    /** Links a placed ship's {@code rope_links} (template positions, the pivot being the ship's origin); logs how many held. */
    static int linkShipRopes(ServerSubLevel ship, com.google.gson.JsonArray links, BlockPos pivot, String name) {
        if (!resolve()) {
            return 0;
        }
        EmbeddedPlotLevelAccessor access = ship.getPlot().getEmbeddedLevelAccessor();
        BlockPos center = ship.getPlot().getCenterBlock();
        int linked = 0;
        for (var raw : links) {
            var link = raw.getAsJsonObject();
            // Template coordinates minus the pivot give plot-local positions. For example,
            // [10,64,5] with pivot (8,64,4) becomes (2,0,1).
            BlockPos from = localOf(link.getAsJsonArray("from"), pivot);
            BlockPos to = localOf(link.getAsJsonArray("to"), pivot);
            // The accessor takes local positions. Only the logged positions are shifted by the
            // plot's centre block.
            if (linkRope(access.getBlockEntity(from), access.getBlockEntity(to), center.offset(from), center.offset(to))) {
                linked++;
            }
        }
        // Only links with both ends attached are counted, so linked can be below links.size().
        Ambush.LOGGER.info("Ship {} linked {} of {} rope_links", name, linked, links.size());
        return linked;
    }

    private static BlockPos localOf(com.google.gson.JsonArray v, BlockPos pivot) {
        return new BlockPos(v.get(0).getAsInt(), v.get(1).getAsInt(), v.get(2).getAsInt()).subtract(pivot);
    }

    /** Releases the strand on {@code holder}, dropping it. Harmless when none is present. */
    static void unlinkRope(BlockEntity holder) {
        if (!canHoldRope(holder)) {
            return;
        }
        try {
            Object behavior = getBehavior.invoke(holder);
            if (behavior != null) {
                detachRope.invoke(behavior);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Best-effort detach.
        }
    }

    // Block ids of Simulated's rope endpoints.
    private static final Set<String> ROPE_HOLDER_BLOCKS = Set.of(
            "simulated:rope_winch", "simulated:rope_connector");

    /** Upper bound on a plot's block volume before the holder sweep skips it. */
    private static final long MAX_RELEASE_SWEEP_VOLUME = 128 * 1024;

    /**
     * Drops the rope strands attached to {@code subLevel} using the holder sweep.
     *
     * @return the number of strands dropped.
     */
    static int releaseRopes(ServerSubLevel subLevel) {
        // With no level, the holder sweep is always used, even when the registry resolved.
        return releaseRopes(null, subLevel);
    }

    /** Releases ropes attached to {@code subLevel}; uses the strand registry when a level is given. */
    static int releaseRopes(ServerLevel level, ServerSubLevel subLevel) {
        if (!supported() || subLevel == null) {
            return 0;
        }
        // Preferred: Simulated's own strand registry, reachable through the Level's rope manager.
        // Falls back to the holder sweep when the registry API is unavailable or no level is given.
        if (strandRegistryReady && level != null) {
            // Strands are matched by the sublevel's unique id, not by any block in the plot.
            return releaseRopes(level, subLevel.getUniqueId());
        }
        return releaseRopesByHolder(subLevel);
    }

    /** Registry-based release: removes every strand with an attachment on the sublevel {@code target}. */
    static int releaseRopes(ServerLevel level, UUID target) {
        if (!supported() || level == null || target == null || !strandRegistryReady) {
            return 0;
        }
        try {
            Object manager = managerGetOrCreate.invoke(null, level);
            if (manager == null) {
                return 0;
            }
            Object all = managerAllStrands.invoke(manager);
            if (!(all instanceof Collection<?> strands)) {
                return 0;
            }
            // Snapshot the doomed set first so a removal cannot alter the iterated collection.
            List<UUID> doomed = new ArrayList<>();
            List<Object> doomedStrands = new ArrayList<>();
            // The strands are iterated from a copy, so removals further down cannot disturb this
            // loop.
            for (Object strand : new ArrayList<>(strands)) {
                if (strand == null) {
                    continue;
                }
                Object attachments = strandAttachments.invoke(strand);
                if (!(attachments instanceof Iterable<?> each)) {
                    continue;
                }
                for (Object attachment : each) {
                    if (attachment == null) {
                        continue;
                    }
                    Object owner = attachmentSubLevelId.invoke(attachment);
                    if (target.equals(owner)) {
                        Object id = strandUuid.invoke(strand);
                        // A strand whose id is not a UUID is left in place and not counted.
                        if (id instanceof UUID uuid) {
                            doomed.add(uuid);
                            doomedStrands.add(strand);
                        }
                        // Stop at the first matching attachment, so a strand with both ends on the
                        // target is queued only once.
                        break;
                    }
                }
            }
            // doomed and doomedStrands are filled together, so the same index refers to the same
            // strand in both.
            for (int index = 0; index < doomed.size(); index++) {
                // Constraints go first; a failed constraint removal must not skip the strand removal.
                try {
                    strandRemoveConstraints.invoke(doomedStrands.get(index));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
                // An exception here goes to the outer catch and the method returns 0, even if
                // earlier strands were already removed.
                managerRemoveStrand.invoke(manager, doomed.get(index));
            }
            return doomed.size();
        } catch (ReflectiveOperationException | RuntimeException failure) {
            Ambush.LOGGER.warn("Rope strand release through Simulated's registry failed for sublevel={}: {}",
                    target, failure.toString());
            return 0;
        }
    }

    /** Holder-sweep fallback: walks the plot's cells and detaches the rope of every Simulated rope
     * endpoint block found. Strands whose holder block is gone are not covered here. */
    private static int releaseRopesByHolder(ServerSubLevel subLevel) {
        ServerLevelPlot plot = subLevel.getPlot();
        if (plot == null) {
            return 0;
        }
        BoundingBox3ic bounds = plot.getBoundingBox();
        EmbeddedPlotLevelAccessor access = plot.getEmbeddedLevelAccessor();
        if (bounds == null || access == null) {
            return 0;
        }
        // Cost guard: never walk an oversized plot volume.
        long volume = (long) (bounds.maxX() - bounds.minX() + 1) * (bounds.maxY() - bounds.minY() + 1)
                * (bounds.maxZ() - bounds.minZ() + 1);
        if (volume > MAX_RELEASE_SWEEP_VOLUME) {
            return 0;
        }
        BlockPos center = plot.getCenterBlock();
        int released = 0;
        // The embedded accessor is read with positions taken relative to the plot's centre block.
        for (int cx = bounds.minX(); cx <= bounds.maxX(); cx++) {
            for (int cy = bounds.minY(); cy <= bounds.maxY(); cy++) {
                for (int cz = bounds.minZ(); cz <= bounds.maxZ(); cz++) {
                    BlockPos local = new BlockPos(cx, cy, cz).subtract(center);
                    BlockState state;
                    try {
                        state = access.getBlockState(local);
                    } catch (RuntimeException unreadable) {
                        continue;
                    }
                    // The cheap block-id check runs before the block entity is read.
                    if (state == null || state.isAir()
                            || !ROPE_HOLDER_BLOCKS.contains(
                                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString())) continue;
                    BlockEntity holder;
                    try {
                        holder = access.getBlockEntity(local);
                    } catch (RuntimeException unreadable) {
                        continue;
                    }
                    // Only holders that currently report a rope are detached and counted.
                    if (holder == null || !canHoldRope(holder) || !hasRope(holder)) continue;
                    unlinkRope(holder);
                    released++;
                }
            }
        }
        return released;
    }

    private static String describe(BlockEntity blockEntity) {
        return blockEntity == null ? "absent" : blockEntity.getClass().getSimpleName();
    }
}
