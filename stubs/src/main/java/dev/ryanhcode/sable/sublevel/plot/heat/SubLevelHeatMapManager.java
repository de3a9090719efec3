// Stand-in for Sable's SubLevelHeatMapManager: tracks a sub-level's blocks and, after removals, splits off the parts cut from the largest.
package dev.ryanhcode.sable.sublevel.plot.heat;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class SubLevelHeatMapManager {
    private static final List<SplitListener> SPLIT_LISTENERS = new CopyOnWriteArrayList<>();

    private final ServerSubLevel subLevel;
    private final Set<BlockPos> blocks = new LinkedHashSet<>();
    private boolean dirty;

    public SubLevelHeatMapManager(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static void addSplitListener(SplitListener listener) {
        SPLIT_LISTENERS.add(listener);
    }

    /** Called by the plot for every block change (plot coordinates). */
    public void onBlockChanged(BlockPos pos, BlockState oldState, BlockState newState) {
        if (!newState.isAir()) blocks.add(pos);
        else if (blocks.remove(pos)) dirty = true;
    }

    /** Called by the container each tick: after removals, drops an empty sub-level or splits a broken one. */
    public void tick() {
        if (!dirty || subLevel.isRemoved()) return;
        dirty = false;
        if (blocks.isEmpty()) {
            SubLevelContainer.getContainer(subLevel.getLevel()).removeSubLevel(subLevel, SubLevelRemovalReason.REMOVED);
            return;
        }
        split();
    }

    /** Keeps the largest connected part here and moves every other part into a new sub-level at the same place. */
    private void split() {
        List<Set<BlockPos>> parts = connectedParts();
        if (parts.size() < 2) return;
        parts.sort(Comparator.comparingInt(part -> -part.size()));
        ServerLevel level = subLevel.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        BlockPos center = subLevel.getPlot().getCenterBlock();
        EmbeddedPlotLevelAccessor accessor = subLevel.getPlot().getEmbeddedLevelAccessor();
        for (Set<BlockPos> part : parts.subList(1, parts.size())) {
            BoundingBox3ic bounds = BoundingBox3i.of(part);
            for (SplitListener listener : SPLIT_LISTENERS) listener.addBlocks(level, bounds, Collections.unmodifiableCollection(part));
            BlockPos anchor = new BlockPos((bounds.minX() + bounds.maxX()) >> 1, (bounds.minY() + bounds.maxY()) >> 1, (bounds.minZ() + bounds.maxZ()) >> 1);
            Map<BlockPos, BlockState> states = new LinkedHashMap<>();
            Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
            for (BlockPos pos : part) {
                BlockPos local = pos.subtract(anchor);
                states.put(local, accessor.getBlockState(pos.subtract(center)));
                BlockEntity blockEntity = accessor.getBlockEntity(pos.subtract(center));
                if (blockEntity != null) blockEntities.put(local, blockEntity);
            }
            Vec3 placed = subLevel.logicalPose().transformPosition(Vec3.atCenterOf(anchor));
            container.allocateNewSubLevel(anchor.getY(), new Vector3d(placed.x, placed.y, placed.z),
                    subLevel.logicalPose().orientation(), states, blockEntities);
            for (BlockPos pos : part) accessor.setBlock(pos.subtract(center), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
        }
        // Moving whole parts out leaves the rest joined as it was.
        dirty = false;
    }

    private List<Set<BlockPos>> connectedParts() {
        List<Set<BlockPos>> parts = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos start : blocks) {
            if (!seen.add(start)) continue;
            Set<BlockPos> part = new LinkedHashSet<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            queue.add(start);
            while (!queue.isEmpty()) {
                BlockPos pos = queue.poll();
                part.add(pos);
                for (Direction direction : Direction.values()) {
                    BlockPos next = pos.relative(direction);
                    if (blocks.contains(next) && seen.add(next)) queue.add(next);
                }
            }
            parts.add(part);
        }
        return parts;
    }

    /** Told of each part about to leave a sub-level in a split: its blocks and their box, in the old plot's coordinates. */
    public interface SplitListener {
        void addBlocks(Level level, BoundingBox3ic bounds, Collection<BlockPos> blocks);
    }
}
