// Stand-in for Sable's ServerSubLevelContainer: a server level's sub-levels, their plots, observers and per-tick upkeep.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ServerSubLevelContainer extends SubLevelContainer {
    /** Plots are laid out in rows from chunk (PLOT_ORIGIN_CHUNK, PLOT_ORIGIN_CHUNK), about 20 million blocks out. */
    private static final int PLOT_ORIGIN_CHUNK = 1_250_000;
    private static final int PLOTS_PER_ROW = 128;

    // Weak, so that the map in SubLevelContainer can let a finished level go.
    private final WeakReference<ServerLevel> level;
    private final Map<UUID, ServerSubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();
    private int nextPlot;

    ServerSubLevelContainer(ServerLevel level) {
        this.level = new WeakReference<>(level);
    }

    @Override
    public ServerLevel getLevel() {
        return level.get();
    }

    public List<ServerSubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    @Override
    public SubLevel getSubLevel(UUID uniqueId) {
        return uniqueId == null ? null : subLevels.get(uniqueId);
    }

    /** The sub-level whose plot holds this (plot-space) position, or null. */
    public ServerSubLevel getContaining(Vec3 position) {
        for (ServerSubLevel subLevel : subLevels.values()) if (subLevel.getPlot().contains(position)) return subLevel;
        return null;
    }

    @Override
    public void addObserver(SubLevelObserver observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    /**
     * Makes a sub-level in a new plot holding the given blocks, keyed by position relative to the plot's centre block
     * (whose y is centerY), and poses it so the centre of that block sits at the given world position with the given
     * orientation. Block entities are made for the blocks; the contents of the given ones (same keys) are carried over.
     * Observers are told once the blocks are in.
     */
    public ServerSubLevel allocateNewSubLevel(int centerY, Vector3dc position, Quaterniondc orientation,
            Map<BlockPos, BlockState> blocks, Map<BlockPos, BlockEntity> blockEntities) {
        if (blocks.isEmpty()) throw new IllegalArgumentException("A sub-level needs at least one block");
        int half = ServerLevelPlot.SIZE_CHUNKS * 8;
        for (BlockPos local : blocks.keySet()) {
            if (local.getX() < -half || local.getX() >= half || local.getZ() < -half || local.getZ() >= half)
                throw new IllegalArgumentException("Block " + local + " lies outside a plot (" + 2 * half + " blocks wide)");
        }
        int index = nextPlot++;
        ChunkPos origin = new ChunkPos(PLOT_ORIGIN_CHUNK + index % PLOTS_PER_ROW * ServerLevelPlot.SIZE_CHUNKS,
                PLOT_ORIGIN_CHUNK + index / PLOTS_PER_ROW * ServerLevelPlot.SIZE_CHUNKS);
        BlockPos center = new BlockPos(origin.getMinBlockX() + half, centerY, origin.getMinBlockZ() + half);
        Pose3d pose = new Pose3d(position, orientation, new Vector3d(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5));
        ServerSubLevel subLevel = new ServerSubLevel(this, UUID.randomUUID(), origin, center, pose);
        EmbeddedPlotLevelAccessor accessor = subLevel.getPlot().getEmbeddedLevelAccessor();
        for (Map.Entry<BlockPos, BlockState> block : blocks.entrySet()) {
            accessor.setBlock(block.getKey(), block.getValue(), Block.UPDATE_CLIENTS);
            if (blockEntities.get(block.getKey()) instanceof Container from && accessor.getBlockEntity(block.getKey()) instanceof Container to)
                for (int slot = 0; slot < Math.min(from.getContainerSize(), to.getContainerSize()); slot++) to.setItem(slot, from.getItem(slot));
        }
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelAdded(subLevel);
        return subLevel;
    }

    @Override
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (!(subLevel instanceof ServerSubLevel serverSubLevel) || subLevels.get(subLevel.getUniqueId()) != subLevel) return;
        subLevels.remove(subLevel.getUniqueId());
        serverSubLevel.markRemoved();
        serverSubLevel.getPlot().clear();
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
    }

    /** The stand-in never unloads sub-levels, so no ticket is held and there is nothing to release. */
    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
    }

    /**
     * One tick, to be called once per level tick: splits sub-levels that lost blocks, kicks entities out of plots
     * they no longer stand within, then ticks the observers.
     */
    public void tick() {
        for (ServerSubLevel subLevel : getAllSubLevels()) subLevel.getHeatMapManager().tick();
        ServerLevel serverLevel = getLevel();
        if (serverLevel != null) {
            for (Entity entity : serverLevel.getAllEntities()) {
                if (entity.isRemoved()) continue;
                ServerSubLevel subLevel = getContaining(entity.position());
                if (subLevel != null && EntitySubLevelUtil.shouldKick(entity)) EntitySubLevelUtil.kickEntity(subLevel, entity);
            }
        }
        for (SubLevelObserver observer : List.copyOf(observers)) observer.tick(this);
    }
}
