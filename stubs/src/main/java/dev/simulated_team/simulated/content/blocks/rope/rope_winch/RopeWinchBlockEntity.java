// Stand-in for Simulated's RopeWinchBlockEntity: the rope winch, a rope holder.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class RopeWinchBlockEntity extends BlockEntity implements RopeStrandHolderBlockEntity {
    private final RopeStrandHolderBehavior behavior = new RopeStrandHolderBehavior(this);

    public RopeWinchBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public RopeStrandHolderBehavior getBehavior() {
        return behavior;
    }
}
