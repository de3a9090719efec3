// Stand-in for Create Big Cannons' FuzeItem: the item of a fuze (impact, timed or proximity), set into a shell.
package rbasamoyai.createbigcannons.munitions.fuzes;

import net.minecraft.world.item.Item;

public class FuzeItem extends Item {
    public FuzeItem(Properties properties) {
        super(properties);
    }
}
