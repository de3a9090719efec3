// Stand-in for Sable's ServerSubLevelContainer: a server level's sub-levels, their plots, observers and per-tick upkeep.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.EmbeddedPlotLevelAccessor;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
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
    private final Map<UUID, Set<Object>> tickets = new HashMap<>();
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
        tickets.remove(subLevel.getUniqueId());
        serverSubLevel.markRemoved();
        serverSubLevel.getPlot().clear();
        for (SubLevelObserver observer : List.copyOf(observers)) observer.onSubLevelRemoved(subLevel, reason);
    }

    /** Keeps the sub-level loaded while the ticket is held (the stand-in never unloads one; it only records the ticket). */
    public <T> void addForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        tickets.computeIfAbsent(subLevel.getUniqueId(), id -> new HashSet<>()).add(List.of(type, value));
    }

    public <T> void removeForceLoadTicket(ServerSubLevel subLevel, SubLevelLoadingTicketType<T> type, T value) {
        Set<Object> held = tickets.get(subLevel.getUniqueId());
        if (held != null && held.remove(List.of(type, value)) && held.isEmpty()) tickets.remove(subLevel.getUniqueId());
    }


    /** The sub-level of the level whose plot holds the block position, or null; the plots lie far out, so nearer positions skip the search. */
    public static ServerSubLevel plotAt(ServerLevel level, BlockPos pos) {
        int near = PLOT_ORIGIN_CHUNK * 16;
        return pos.getX() < near || pos.getZ() < near ? null : getContainer(level).getContaining(Vec3.atCenterOf(pos));
    }

    /** The plot position of the sub-level block that its pose shows at this world position, or null when none is there. */
    public BlockPos plotBlockAt(Vec3 world) {
        for (ServerSubLevel subLevel : subLevels.values()) {
            BoundingBox3dc box = subLevel.boundingBox();
            if (box == null || world.x < box.minX() || world.x > box.maxX() || world.y < box.minY() || world.y > box.maxY()
                    || world.z < box.minZ() || world.z > box.maxZ()) continue;
            BlockPos plot = BlockPos.containing(subLevel.logicalPose().transformPositionInverse(world));
            if (!subLevel.getPlot().getEmbeddedLevelAccessor().getBlockState(plot.subtract(subLevel.getPlot().getCenterBlock())).isAir()) return plot;
        }
        return null;
    }

    /** A ray cast into the sub-levels: the first of their blocks on the world segment, hit at its plot position (the location stays in the world). */
    public BlockHitResult clip(Vec3 from, Vec3 to) {
        if (subLevels.isEmpty()) return null;
        Vec3 delta = to.subtract(from);
        int steps = (int) Math.ceil(delta.length() * 8);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = steps == 0 ? from : from.add(delta.scale((double) i / steps));
            BlockPos plot = plotBlockAt(point);
            if (plot != null) return new BlockHitResult(point, Direction.UP, plot, false);
        }
        return null;
    }

    /** An explosion's reach into the sub-levels: removes each of their blocks whose centre its pose puts within the radius; returns how many. */
    public int explode(Vec3 centre, double radius) {
        int removed = 0;
        for (ServerSubLevel subLevel : getAllSubLevels()) {
            BoundingBox3dc box = subLevel.boundingBox();
            BoundingBox3ic plot = subLevel.getPlot().getBoundingBox();
            if (box == null || plot == null || centre.x < box.minX() - radius || centre.x > box.maxX() + radius || centre.y < box.minY() - radius
                    || centre.y > box.maxY() + radius || centre.z < box.minZ() - radius || centre.z > box.maxZ() + radius) continue;
            EmbeddedPlotLevelAccessor accessor = subLevel.getPlot().getEmbeddedLevelAccessor();
            BlockPos center = subLevel.getPlot().getCenterBlock();
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(plot.minX(), plot.minY(), plot.minZ()), new BlockPos(plot.maxX(), plot.maxY(), plot.maxZ()))) {
                if (subLevel.logicalPose().transformPosition(Vec3.atCenterOf(pos)).distanceTo(centre) <= radius
                        && !accessor.getBlockState(pos.subtract(center)).isAir() && accessor.removeBlock(pos.subtract(center), false)) removed++;
            }
        }
        return removed;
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
