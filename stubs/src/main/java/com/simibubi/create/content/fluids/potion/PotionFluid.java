// Stand-in for Create's PotionFluid: the fluid of a potion, held as a bottle of one of these kinds.
package com.simibubi.create.content.fluids.potion;

import net.minecraft.world.level.material.Fluid;

public class PotionFluid extends Fluid {
    public enum BottleType {
        REGULAR, SPLASH, LINGERING
    }
}
