// Stand-in for Create Big Cannons' CannonMountBlock: when its assembly is powered, its scheduled tick assembles the
// cannon above it; when its fire is powered, or a neighbour (a button) is powered, the assembled cannon fires.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.Fluids;

public class CannonMountBlock extends Block implements EntityBlock {
    public static final BooleanProperty ASSEMBLY_POWERED = BooleanProperty.create("assembly_powered");
    public static final BooleanProperty FIRE_POWERED = BooleanProperty.create("fire_powered");

    public CannonMountBlock() {
        super(true, false, Fluids.EMPTY, ASSEMBLY_POWERED, FIRE_POWERED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CannonMountBlockEntity(pos, state);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (state.getValue(ASSEMBLY_POWERED) && level.getBlockEntity(pos) instanceof CannonMountBlockEntity mount && mount.getContraption() == null)
            mount.assemble();
        else if (state.getValue(FIRE_POWERED)) fire(level, pos);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, BlockPos from, boolean moving) {
        BlockState source = level.getBlockState(from);
        if (source.hasProperty(BlockStateProperties.POWERED) && source.getValue(BlockStateProperties.POWERED)) fire(level, pos);
    }

    private static void fire(Level level, BlockPos pos) {
        if (level.getBlockEntity(pos) instanceof CannonMountBlockEntity mount && mount.getContraption() != null)
            mount.getContraption().tryFiringShot();
    }
}
