// Stand-in for Sable's EmbeddedPlotLevelAccessor: reads and changes a plot's blocks by position relative to its centre block.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class EmbeddedPlotLevelAccessor implements BlockGetter {
    private final ServerLevelPlot plot;

    EmbeddedPlotLevelAccessor(ServerLevelPlot plot) {
        this.plot = plot;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return plot.getBlockState(plot.getCenterBlock().offset(pos));
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return plot.getBlockEntity(plot.getCenterBlock().offset(pos));
    }

    /** Sets a block of the sub-level; removing blocks may split it at the container's next tick. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return plot.setBlock(plot.getCenterBlock().offset(pos), state);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }
}
