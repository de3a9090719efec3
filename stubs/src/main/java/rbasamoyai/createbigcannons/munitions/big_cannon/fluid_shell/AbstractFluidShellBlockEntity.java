// Stand-in for Create Big Cannons' AbstractFluidShellBlockEntity: only the capacity of a fluid shell.
package rbasamoyai.createbigcannons.munitions.big_cannon.fluid_shell;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFluidShellBlockEntity extends BlockEntity {
    protected AbstractFluidShellBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** Millibuckets a fluid shell holds. */
    public static int getFluidShellCapacity() {
        return 2000;
    }
}
