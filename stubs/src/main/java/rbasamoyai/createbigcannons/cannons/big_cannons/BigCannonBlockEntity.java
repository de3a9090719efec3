// Stand-in for Create Big Cannons' BigCannonBlockEntity: a block of an assembled cannon, whose behaviour holds the one
// block loaded into it (a charge or a shell).
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public class BigCannonBlockEntity extends BlockEntity {
    private final Behavior behavior = new Behavior();

    public BigCannonBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public Behavior cannonBehavior() {
        return behavior;
    }

    public final class Behavior {
        private StructureBlockInfo loaded = empty();

        public StructureBlockInfo block() {
            return loaded;
        }

        public boolean canLoadBlock(StructureBlockInfo info) {
            return info != null && !info.state().isAir() && loaded.state().isAir();
        }

        public void loadBlock(StructureBlockInfo info) {
            loaded = new StructureBlockInfo(getBlockPos(), info.state(), info.nbt());
        }

        public void removeBlock() {
            loaded = empty();
        }

        private StructureBlockInfo empty() {
            return new StructureBlockInfo(getBlockPos(), Blocks.AIR.defaultBlockState(), null);
        }
    }
}
