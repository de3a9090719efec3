// Stand-in for Minecraft's Camera (client): the entity it looks from and the fluid at its eyes.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.level.material.Fluids;

public class Camera {
    private Entity entity;

    void setEntity(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * Never gives powder snow fog, unlike Minecraft's.
     */
    public FogType getFluidInCamera() {
        FluidState fluid = entity.level().getFluidState(BlockPos.containing(entity.getEyePosition()));
        return fluid.getType() == Fluids.WATER ? FogType.WATER : fluid.getType() == Fluids.LAVA ? FogType.LAVA : FogType.NONE;
    }
}
