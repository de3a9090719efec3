// Stand-in for Sable's ServerLevelPlot: a sub-level's own square of chunks far from the play area, holding its blocks.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class ServerLevelPlot {
    /** A plot is this many chunks on a side; its centre block sits in the middle. */
    public static final int SIZE_CHUNKS = 64;

    private final ServerSubLevel subLevel;
    private final ChunkPos origin;
    private final BlockPos centerBlock;
    /**
     * Blocks are kept only in this map, so the ServerLevel itself never holds them in this stub,
     * unlike Sable, where a plot's blocks sit in chunks of the level.
     */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final EmbeddedPlotLevelAccessor accessor = new EmbeddedPlotLevelAccessor(this);
    private BoundingBox3i bounds;

    /** The plot covers chunks origin .. origin + SIZE_CHUNKS - 1 on x and z. */
    public ServerLevelPlot(ServerSubLevel subLevel, ChunkPos origin, BlockPos centerBlock) {
        this.subLevel = subLevel;
        this.origin = origin;
        this.centerBlock = centerBlock.immutable();
    }

    public boolean contains(ChunkPos pos) {
        return pos.x >= origin.x && pos.x < origin.x + SIZE_CHUNKS && pos.z >= origin.z && pos.z < origin.z + SIZE_CHUNKS;
    }

    public boolean contains(Vec3 position) {
        return contains(new ChunkPos(BlockPos.containing(position)));
    }

    /** The box around the plot's blocks in plot coordinates, or null when it holds none. */
    public BoundingBox3ic getBoundingBox() {
        if (bounds == null && !blocks.isEmpty()) bounds = BoundingBox3i.of(blocks.keySet().stream().map(BlockPos::of).toList());
        return bounds;
    }

    /** The block the embedded accessor's positions are relative to. */
    public BlockPos getCenterBlock() {
        return centerBlock;
    }

    /** The stand-in has no contraptions. */
    public Collection<?> getContraptions() {
        return List.of();
    }

    /** The chunks that hold at least one of the plot's blocks. */
    public Collection<ChunkPos> getLoadedChunks() {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (long key : blocks.keySet()) chunks.add(new ChunkPos(BlockPos.of(key)));
        return chunks;
    }

    public EmbeddedPlotLevelAccessor getEmbeddedLevelAccessor() {
        return accessor;
    }

    /** Drops every block; used when the sub-level is removed. */
    public void clear() {
        for (BlockEntity blockEntity : blockEntities.values()) blockEntity.setRemoved();
        blockEntities.clear();
        blocks.clear();
        bounds = null;
    }

    BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos.asLong());
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos.asLong());
    }

    /** Sets a block at a plot position, replacing its block entity as the level does, and tells the heat map. */
    boolean setBlock(BlockPos pos, BlockState state) {
        if (subLevel.isRemoved() || !contains(new ChunkPos(pos))) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state.isAir()) blocks.remove(key);
        else blocks.put(key, state);
        bounds = null;
        if (old.getBlock() != state.getBlock()) {
            BlockEntity removed = blockEntities.remove(key);
            if (removed != null) removed.setRemoved();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity created = entityBlock.newBlockEntity(pos.immutable(), state);
                if (created != null) {
                    created.setLevel(subLevel.getLevel());
                    blockEntities.put(key, created);
                }
            }
        }
        subLevel.getHeatMapManager().onBlockChanged(pos.immutable(), old, state);
        return true;
    }
}
