// Stand-in for Minecraft's ButtonBlock: powered while pressed; its scheduled tick lets it go and tells its neighbours.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public class ButtonBlock extends Block {
    public ButtonBlock() {
        super(false, false, Fluids.EMPTY, BlockStateProperties.ATTACH_FACE, BlockStateProperties.HORIZONTAL_FACING, BlockStateProperties.POWERED);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!state.getValue(BlockStateProperties.POWERED)) return;
        // Updates only its own neighbours; Minecraft also updates the attached block's neighbours
        // and plays the release sound.
        level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, false), UPDATE_ALL);
        level.updateNeighborsAt(pos, this);
    }
}
