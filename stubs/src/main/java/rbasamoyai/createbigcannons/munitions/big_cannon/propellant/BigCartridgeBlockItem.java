// Stand-in for Create Big Cannons' BigCartridgeBlockItem: the big cartridge's item, with its power (1 to 4 in CBC).
package rbasamoyai.createbigcannons.munitions.big_cannon.propellant;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import rbasamoyai.createbigcannons.index.CBCDataComponents;

public class BigCartridgeBlockItem extends BlockItem {
    public BigCartridgeBlockItem(Block block, Properties properties) {
        super(block, properties);
    }

    public static ItemStack getWithPower(int power) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("createbigcannons", "big_cartridge")));
        stack.set(CBCDataComponents.POWER, Math.max(0, power));
        return stack;
    }

    public static int getPower(ItemStack stack) {
        Integer power = stack.get(CBCDataComponents.POWER);
        return power == null ? 0 : power;
    }
}
