// Stand-in for Create Big Cannons' cannon barrel blocks: a row of them on a cannon mount makes the cannon.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.world.level.block.Block;

public class CannonBarrelBlock extends Block implements BigCannonBlock {
}
