// Stand-in for Create Big Cannons' FuzedProjectileBlock: a shell block that carries a fuze, loaded into a cannon by hand
// (getHandloadingInfo, with a fluid shell's content) and turned into its projectile when the cannon fires.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import rbasamoyai.createbigcannons.index.CBCDataComponents;
import rbasamoyai.createbigcannons.munitions.big_cannon.fluid_shell.FluidShellProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.he_shell.HEShellProjectile;

public class FuzedProjectileBlock extends Block {
    private final Supplier<? extends EntityType<? extends HEShellProjectile>> projectile;

    public FuzedProjectileBlock(Supplier<? extends EntityType<? extends HEShellProjectile>> projectile) {
        this.projectile = projectile;
    }

    public static ItemStack getFuzeFromItemStack(ItemStack stack) {
        ItemContainerContents contents = stack.get(CBCDataComponents.FUZE);
        return contents == null || contents.items().isEmpty() ? ItemStack.EMPTY : contents.items().get(0).copy();
    }

    /** The block as loaded into a cannon: its fuze (id, and timer if set) in the block data. */
    public StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos pos, Direction direction, HolderLookup.Provider registries) {
        CompoundTag nbt = new CompoundTag();
        ItemStack fuze = getFuzeFromItemStack(stack);
        if (!fuze.isEmpty()) {
            nbt.put("Fuze", fuze.saveOptional(registries));
            Integer timer = fuze.get(CBCDataComponents.FUZE_TIMER);
            if (timer != null) nbt.putInt("FuzeTimer", timer);
        }
        CustomData fluid = stack.get(CBCDataComponents.FLUID_CONTENT);
        if (fluid != null) nbt.put("FluidContent", fluid.copyTag());
        return new StructureBlockInfo(pos, defaultBlockState(), nbt);
    }

    /** The projectile this shell becomes when fired, armed with the fuze in its block data (none: it is inert). */
    public HEShellProjectile createProjectile(ServerLevel level, CompoundTag nbt) {
        HEShellProjectile shell = projectile.get().create(level);
        CompoundTag fuze = nbt == null ? new CompoundTag() : nbt.getCompound("Fuze");
        shell.setFuze(fuze.getString("id"), nbt != null && nbt.contains("FuzeTimer") ? nbt.getInt("FuzeTimer") : 40);
        if (shell instanceof FluidShellProjectile fluidShell && nbt != null) fluidShell.setFluid(nbt.getCompound("FluidContent"));
        return shell;
    }
}
