/*
 * Decides whether a tagged crew mob stands in a Sable sub-level and, if so, maps target points and
 * directions between world space and that sub-level's logical pose. subLevel is the shared lookup:
 * it tries the vehicle, tracking and containing sub-levels in turn and keeps one only if the
 * entity lies inside that sub-level's server plot bounds. A target point inside a tracked plot is
 * first projected out to world space, then inverse-transformed into the crew's frame; directions
 * go the other way, from the crew frame to world. No state is kept between calls.
 */
package com.cydeto.ambush;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Classifies ship crew mobs and converts targets into the frame of the ship
 * plot each crew mob currently occupies.
 */
public final class AirshipCrewCoordinates {
    /**
     * A distance of 4096 blocks, kept squared (16,777,216) so pointNeedsConversion can compare
     * squared distances without a square root.
     */
    private static final double FRAME_MISMATCH_DISTANCE_SQR = 4096.0 * 4096.0;

    /**
     * Crew membership is only the presence of either tag, read fresh on each call.
     */
    public static boolean isShipCrew(Mob mob) {
        return mob.getTags().contains("ambush_airship_aggro")
            || mob.getTags().contains("ambush_ship_deck_crew");
    }

    public static boolean usesShipFrame(Mob mob) {
        return isShipCrew(mob) && subLevel(mob) != null;
    }

    public static boolean needsConversion(Mob mob, Entity target) {
        SubLevelAccess crewSubLevel = subLevel(mob);
        if (!isShipCrew(mob) || crewSubLevel == null) return false;
        SubLevelAccess targetSubLevel = subLevel(target);
        // Conversion is needed whenever the target is not on the very same sub-level as the crew:
        // it has none, stands outside its plot, or belongs to a sub-level with a different unique
        // id.
        return targetSubLevel == null
            || !occupiesTrackedPlot(targetSubLevel, target)
            || !crewSubLevel.getUniqueId().equals(targetSubLevel.getUniqueId());
    }

    public static Vec3 targetEyeInCrewFrame(Mob mob, Entity target) {
        return targetPointInCrewFrame(mob, target, target.getEyePosition());
    }

    public static boolean pointNeedsConversion(Mob mob, double x, double y, double z) {
        if (!isShipCrew(mob)) return false;
        if (subLevel(mob) == null) return false;
        double dx = x - mob.getX(), dy = y - mob.getY(), dz = z - mob.getZ();
        // Frame mismatch is judged purely by distance: with dx 5000 and dy, dz 0 the square is
        // 25,000,000, above 16,777,216, so the point needs conversion.
        return dx * dx + dy * dy + dz * dz > FRAME_MISMATCH_DISTANCE_SQR;
    }

    public static Vec3 worldPointInCrewFrame(Mob mob, double x, double y, double z) {
        SubLevelAccess crewSubLevel = subLevel(mob);
        // Without a sub-level the point is returned as given; otherwise it is mapped into the
        // sub-level's local frame with the inverse of its logical pose.
        return crewSubLevel == null
            ? new Vec3(x, y, z)
            : crewSubLevel.logicalPose().transformPositionInverse(new Vec3(x, y, z));
    }

    public static Vec3 targetPointInCrewFrame(
        Mob mob,
        Entity target,
        Vec3 targetPoint
    ) {
        SubLevelAccess crewSubLevel = subLevel(mob);
        // A crew mob not on a sub-level already works in world coordinates, so the point passes
        // through.
        if (crewSubLevel == null) return targetPoint;
        SubLevelAccess targetSubLevel = subLevel(target);
        // A target standing inside its tracked plot has its point projected out to world space
        // first; any other point is taken as world space already.
        Vec3 worldPoint = targetSubLevel != null
            && occupiesTrackedPlot(targetSubLevel, target)
            ? SableCompanion.INSTANCE.projectOutOfSubLevel(target.level(), targetPoint)
            : targetPoint;
        // The world point is then expressed in the crew's sub-level frame.
        return crewSubLevel.logicalPose().transformPositionInverse(worldPoint);
    }

    /**
     * Same projection as in targetPointInCrewFrame, but it stops at world space and needs no crew
     * mob.
     */
    public static Vec3 targetPointInWorld(Entity target, Vec3 targetPoint) {
        SubLevelAccess targetSubLevel = subLevel(target);
        return targetSubLevel != null
            && occupiesTrackedPlot(targetSubLevel, target)
            ? SableCompanion.INSTANCE.projectOutOfSubLevel(target.level(), targetPoint)
            : targetPoint;
    }

    public static Vec3 directionInWorldFrame(Mob mob, Vec3 localDirection) {
        // A null direction becomes zero motion, and a crew not on a sub-level keeps the direction
        // as given; otherwise the pose maps it from the sub-level frame into world space.
        if (localDirection == null) return Vec3.ZERO;
        SubLevelAccess crewSubLevel = subLevel(mob);
        if (crewSubLevel == null) return localDirection;
        Vector3d transformed = crewSubLevel.logicalPose().transformNormal(
            new Vector3d(localDirection.x, localDirection.y, localDirection.z)
        );
        return new Vec3(transformed.x, transformed.y, transformed.z);
    }

    private static boolean occupiesTrackedPlot(
        SubLevelAccess subLevel,
        Entity entity
    ) {
        // Only server sub-levels expose a plot, so any other kind counts as not occupied and
        // subLevel then skips it.
        if (!(subLevel instanceof ServerSubLevel serverSubLevel)) return false;
        BoundingBox3ic bounds = serverSubLevel.getPlot().getBoundingBox();
        if (bounds == null) return false;
        Vec3 position = entity.position();
        // The max sides get +1 so positions within the highest block still count: with maxX 10, x
        // up to 11.0 is inside.
        return position.x >= bounds.minX() && position.x <= bounds.maxX() + 1
            && position.y >= bounds.minY() && position.y <= bounds.maxY() + 1
            && position.z >= bounds.minZ() && position.z <= bounds.maxZ() + 1;
    }

    /**
     * Prefer current vehicle binding, then the tracked server plot, and only
     * then the ordinary containing query. Each candidate must actually occupy
     * its tracked plot to be returned.
     */
    public static SubLevelAccess subLevel(Entity entity) {
        SubLevelAccess vehicle = SableCompanion.INSTANCE.getVehicleSubLevel(entity);
        if (vehicle != null && occupiesTrackedPlot(vehicle, entity)) return vehicle;
        SubLevelAccess tracked = SableCompanion.INSTANCE.getTrackingSubLevel(entity);
        if (tracked != null && occupiesTrackedPlot(tracked, entity)) return tracked;
        // Null when no candidate lies within its plot, which the methods above treat as the entity
        // being in plain world space.
        SubLevelAccess containing = SableCompanion.INSTANCE.getContaining(entity);
        return containing != null && occupiesTrackedPlot(containing, entity)
            ? containing
            : null;
    }

    private AirshipCrewCoordinates() {}
}
