// Stand-in for Create Big Cannons' CannonMountBlock: when its assembly is powered, its scheduled tick assembles the
// cannon above it.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

public class CannonMountBlock extends Block implements EntityBlock {
    public static final BooleanProperty ASSEMBLY_POWERED = BooleanProperty.create("assembly_powered");

    public CannonMountBlock() {
        super(true, false, Fluids.EMPTY, ASSEMBLY_POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CannonMountBlockEntity(pos, state);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(ASSEMBLY_POWERED) && level.getBlockEntity(pos) instanceof CannonMountBlockEntity mount && mount.getContraption() == null)
            mount.assemble();
    }
}
