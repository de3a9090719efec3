// Stand-in for Create Big Cannons' BigCartridgeBlock: a propellant charge ("filled" when it holds powder), loaded by hand.
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.level.material.Fluids;

public class BigCartridgeBlock extends Block {
    public static final BooleanProperty FILLED = BooleanProperty.create("filled");

    public BigCartridgeBlock() {
        super(true, false, Fluids.EMPTY, FILLED);
    }

    /** The charge as loaded into a cannon: filled when it has power, its power in the block data. */
    public StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos pos, Direction direction, HolderLookup.Provider registries) {
        int power = BigCartridgeBlockItem.getPower(stack);
        CompoundTag nbt = new CompoundTag();
        nbt.putInt("Power", power);
        return new StructureBlockInfo(pos, defaultBlockState().setValue(FILLED, power > 0), nbt);
    }
}
