// Stand-in for Minecraft's PathNavigation: walks a mob in a straight line over the ground, no path finding.
package net.minecraft.world.entity.ai.navigation;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Entity targetEntity;
    private Vec3 target;
    private double speed;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean moveTo(Entity entity, double speed) {
        this.targetEntity = entity;
        this.target = null;
        this.speed = speed;
        // Always true here, whereas Minecraft returns false when no path to the goal can be found.
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetEntity = null;
        this.target = new Vec3(x, y, z);
        this.speed = speed;
        return true;
    }

    public void stop() {
        targetEntity = null;
        target = null;
    }

    public boolean isDone() {
        return targetEntity == null && target == null;
    }

    public void tick() {
        Vec3 goal = targetEntity != null ? targetEntity.position() : target;
        // A mob standing in a Sable plot (a ship's crew) keeps its place on deck: no path finding walks it there.
        if (goal == null || mob.isPassenger() || mob.level() instanceof ServerLevel level && ServerSubLevelContainer.plotAt(level, mob.blockPosition()) != null) return;
        Vec3 offset = goal.subtract(mob.position());
        double horizontal = Math.sqrt(offset.x * offset.x + offset.z * offset.z);
        if (horizontal < 0.5) {
            if (targetEntity == null) stop();
            return;
        }
        double step = Math.min(horizontal, mob.getAttributeValue(Attributes.MOVEMENT_SPEED) * speed);
        double nx = mob.getX() + offset.x / horizontal * step, nz = mob.getZ() + offset.z / horizontal * step;
        int ground = mob.level().getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(nx), (int) Math.floor(nz));
        double ny = mob.isNoGravity() ? mob.getY() + Math.signum(offset.y) * Math.min(Math.abs(offset.y), step) : ground <= mob.getY() + 1.0 ? Math.max(ground, mob.getY() - 1) : mob.getY();
        if (!mob.isNoGravity() && ground > mob.getY() + 1.0) return;
        // The position is set directly each tick, not steered through the mob's move control as in
        // Minecraft.
        mob.setPos(nx, ny, nz);
    }
}
