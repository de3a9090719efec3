// Stand-in for Minecraft's FireworkRocketEntity: rises for its flight time, then explodes.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack item = ItemStack.EMPTY;
    private int lifetime = 20;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setDeltaMovement(0, 0.05, 0);
    }

    public FireworkRocketEntity(Level level, double x, double y, double z, ItemStack item) {
        this(EntityType.FIREWORK_ROCKET, level);
        setPos(x, y, z);
        this.item = item.copy();
        Fireworks fireworks = item.get(DataComponents.FIREWORKS);
        lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.flightDuration())) + random.nextInt(6) + random.nextInt(7);
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    public void tick() {
        setDeltaMovement(getDeltaMovement().multiply(1.15, 1.0, 1.15).add(0, 0.04, 0));
        setPos(getX(), getY() + getDeltaMovement().y, getZ());
        // Only discards at the end; Minecraft's rocket explodes there, showing its effects and
        // hurting nearby entities if it carries explosions.
        if (++tickCount > lifetime) discard();
    }
}
