// Stand-in for Simulated's mod class: registers the rope endpoint blocks simulated:rope_winch and
// simulated:rope_connector, whose block entities hold rope strands.
package dev.simulated_team.simulated;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("simulated")
public final class Simulated {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "simulated");

    static {
        BLOCKS.register("rope_winch", () -> new RopeBlock(true));
        BLOCKS.register("rope_connector", () -> new RopeBlock(false));
    }

    public Simulated(IEventBus modBus) {
        BLOCKS.register(modBus);
    }

    private static final class RopeBlock extends Block implements EntityBlock {
        private final boolean winch;

        RopeBlock(boolean winch) {
            this.winch = winch;
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return winch ? new RopeWinchBlockEntity(pos, state) : new RopeConnectorBlockEntity(pos, state);
        }
    }

    public static final class RopeConnectorBlockEntity extends BlockEntity implements RopeStrandHolderBlockEntity {
        private final RopeStrandHolderBehavior behavior = new RopeStrandHolderBehavior(this);

        RopeConnectorBlockEntity(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public RopeStrandHolderBehavior getBehavior() {
            return behavior;
        }
    }
}
