// Stand-in for Create Big Cannons' fluid shell projectile: where its fuze goes off it bursts, and a potion fluid in it
// gives its effects to the living entities within 4 blocks; other fluids only splash.
package rbasamoyai.createbigcannons.munitions.big_cannon.fluid_shell;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import rbasamoyai.createbigcannons.munitions.big_cannon.he_shell.HEShellProjectile;

public class FluidShellProjectile extends HEShellProjectile {
    private CompoundTag fluid = new CompoundTag();

    public FluidShellProjectile(EntityType<? extends FluidShellProjectile> type, Level level) {
        super(type, level);
    }

    /** The shell's tank as saved (FluidTank NBT). */
    public void setFluid(CompoundTag tank) {
        fluid = tank.getCompound("Fluid");
    }

    @Override
    protected void burst(ServerLevel level) {
        level.getServer().print(String.format("[fluid shell] %s (%d mB%s) bursts at %.1f, %.1f, %.1f", fluid.getString("id"), fluid.getInt("amount"),
                fluid.contains("potion") ? ", " + fluid.getString("potion") : "", getX(), getY(), getZ()));
        if (!fluid.contains("potion")) return;
        var potion = level.registryAccess().registryOrThrow(Registries.POTION).getHolder(ResourceLocation.parse(fluid.getString("potion")));
        if (potion.isEmpty()) return;
        for (LivingEntity living : level.getEntitiesOfClass(LivingEntity.class, new AABB(position(), position()).inflate(4)))
            for (MobEffectInstance effect : potion.get().value().getEffects()) living.addEffect(new MobEffectInstance(effect.getEffect(), effect.getDuration(), effect.getAmplifier()));
    }
}
