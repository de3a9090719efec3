// Stand-in for the game's container blocks (chest, barrel, dispenser): a block whose entity holds items.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;

public class ContainerBlock extends Block implements EntityBlock {
    private final int size;

    public ContainerBlock(int size, Property<?>... properties) {
        super(true, false, Fluids.EMPTY, properties);
        this.size = size;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ContainerBlockEntity(pos, state, size);
    }
}
