// Stand-in for Sable's EntitySubLevelUtil: moves entities that wandered off a sub-level out of its plot into the world.
package dev.ryanhcode.sable.api.entity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public final class EntitySubLevelUtil {
    private EntitySubLevelUtil() {
    }

    /** Places an entity that is in the sub-level's plot at the matching world position, turning its facing and motion with it. */
    public static void kickEntity(ServerSubLevel subLevel, Entity entity) {
        Pose3d pose = subLevel.logicalPose();
        Vec3 look = entity.getLookAngle();
        Vector3d worldLook = pose.transformNormal(new Vector3d(look.x, look.y, look.z));
        Vec3 motion = entity.getDeltaMovement();
        Vector3d worldMotion = pose.transformNormal(new Vector3d(motion.x, motion.y, motion.z));
        entity.setPos(pose.transformPosition(entity.position()));
        if (worldLook.x * worldLook.x + worldLook.z * worldLook.z > 1.0E-8)
            entity.setYRot((float) Math.toDegrees(Math.atan2(-worldLook.x, worldLook.z)));
        entity.setDeltaMovement(worldMotion.x, worldMotion.y, worldMotion.z);
    }

    /** Whether the entity is in a sub-level's plot but no longer within a block of that sub-level's blocks. */
    public static boolean shouldKick(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return false;
        ServerSubLevel subLevel = SubLevelContainer.getContainer(level).getContaining(entity.position());
        if (subLevel == null) return false;
        BoundingBox3ic box = subLevel.getPlot().getBoundingBox();
        if (box == null) return true;
        Vec3 p = entity.position();
        return p.x < box.minX() - 1 || p.x > box.maxX() + 2
                || p.y < box.minY() - 1 || p.y > box.maxY() + 2
                || p.z < box.minZ() - 1 || p.z > box.maxZ() + 2;
    }
}
