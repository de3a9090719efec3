// Stand-in for Minecraft's ArmorMaterials.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public final class ArmorMaterials {
    /**
     * These are direct holders here, whereas vanilla registers each material in a registry.
     */
    public static final Holder<ArmorMaterial> LEATHER = Holder.direct(new ArmorMaterial("leather"));
    public static final Holder<ArmorMaterial> CHAIN = Holder.direct(new ArmorMaterial("chainmail"));
    public static final Holder<ArmorMaterial> IRON = Holder.direct(new ArmorMaterial("iron"));
    public static final Holder<ArmorMaterial> GOLD = Holder.direct(new ArmorMaterial("gold"));
    public static final Holder<ArmorMaterial> DIAMOND = Holder.direct(new ArmorMaterial("diamond"));
    public static final Holder<ArmorMaterial> NETHERITE = Holder.direct(new ArmorMaterial("netherite"));

    private ArmorMaterials() {
    }
}
