// Stand-in for Create Big Cannons' PitchOrientedContraptionEntity: the assembled cannon in the world, at its breech
// block, pitched by its mount; it fires when asked.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity;

public class PitchOrientedContraptionEntity extends Entity {
    private MountedBigCannonContraption contraption;
    private CannonMountBlockEntity mount;

    public PitchOrientedContraptionEntity(EntityType<? extends PitchOrientedContraptionEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    public void setContraption(MountedBigCannonContraption contraption, CannonMountBlockEntity mount, BlockPos breech) {
        this.contraption = contraption;
        this.mount = mount;
        Vec3 centre = Vec3.atCenterOf(breech);
        moveTo(centre.x, centre.y, centre.z);
    }

    public MountedBigCannonContraption getContraption() {
        return contraption;
    }

    public Direction getInitialOrientation() {
        return contraption.initialOrientation();
    }

    /** A point of the cannon (local block space, breech block at the origin) in the world, raised by the mount's pitch. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        Direction facing = getInitialOrientation();
        Vec3 offset = local.subtract(0.5, 0.5, 0.5);
        double forward = offset.x * facing.getStepX() + offset.z * facing.getStepZ();
        double pitch = Math.toRadians(mount == null ? 0.0 : mount.getPitchOffset(partialTicks));
        double along = forward * Math.cos(pitch) - offset.y * Math.sin(pitch), up = forward * Math.sin(pitch) + offset.y * Math.cos(pitch);
        return position().add(offset.x - facing.getStepX() * forward + facing.getStepX() * along, up,
                offset.z - facing.getStepZ() * forward + facing.getStepZ() * along);
    }

    public boolean tryFiringShot() {
        if (contraption == null || !(level() instanceof ServerLevel level)) return false;
        contraption.fireShot(level, this);
        return contraption.lastShotFired();
    }

    /**
     * This stub's tick only counts ticks and does not call Entity.tick, so Minecraft's base entity
     * tick is skipped and the cannon never moves or updates its blocks on its own.
     */
    @Override
    public void tick() {
        tickCount++;
    }
}
