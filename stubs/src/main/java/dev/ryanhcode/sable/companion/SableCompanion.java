// Stand-in for Sable's companion API: finds the sub-level an entity is in, rides or stands on, and maps plot positions to the world.
package dev.ryanhcode.sable.companion;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class SableCompanion {
    public static final SableCompanion INSTANCE = new SableCompanion();

    private SableCompanion() {
    }

    /**
     * The sub-level whose plot holds the entity's position; failing that, the one whose world bounds hold it; or null.
     */
    public SubLevelAccess getContaining(Entity entity) {
        if (!(entity.level() instanceof ServerLevel level)) return null;
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        Vec3 p = entity.position();
        ServerSubLevel inPlot = container.getContaining(p);
        if (inPlot != null) return inPlot;
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            BoundingBox3dc box = subLevel.boundingBox();
            if (box != null && p.x >= box.minX() && p.x <= box.maxX() && p.y >= box.minY() && p.y <= box.maxY()
                    && p.z >= box.minZ() && p.z <= box.maxZ()) return subLevel;
        }
        return null;
    }

    /** The sub-level the entity rides or stands on, as its movement extension records it. */
    public SubLevelAccess getTrackingSubLevel(Entity entity) {
        SubLevel tracked = entity.sable$getTrackingSubLevel();
        return tracked == null || tracked.isRemoved() ? null : tracked;
    }

    /** The sub-level holding the entity's vehicle, or null when it rides nothing or its vehicle is on none. */
    public SubLevelAccess getVehicleSubLevel(Entity entity) {
        Entity vehicle = entity.getVehicle();
        return vehicle == null ? null : getContaining(vehicle);
    }

    /** A plot position to its world position; a position in no plot is returned unchanged. */
    public Vec3 projectOutOfSubLevel(Level level, Vec3 position) {
        if (!(level instanceof ServerLevel serverLevel)) return position;
        ServerSubLevel subLevel = SubLevelContainer.getContainer(serverLevel).getContaining(position);
        return subLevel == null ? position : subLevel.logicalPose().transformPosition(position);
    }
}
