/*
 * Decides whether a shot from a mob's eye toward a target would pass through a friendly living
 * body. Friendly means sharing the shooter's ambush_owner_ tag, sharing its faction, or belonging
 * to a faction the registry relates to the shooter's as ALLY. Candidates come from a box around
 * the shot segment, and each friendly one is then tested against the closest point on that
 * segment.
 */
package com.cydeto.ambush;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Answers one question: does a friendly living body (same expedition owner, same
 * faction, or an allied faction) stand between this shooter and the selected target?
 */
final class FactionLineOfFire {
    private FactionLineOfFire() {
    }

    static boolean hasFriendlyBlocker(ServerLevel level, Mob shooter, LivingEntity target) {
        if (level == null || shooter == null || target == null)
            return false;
        ResourceLocation shooterFaction = FactionMobs.factionOf(shooter);
        FactionRegistry registry = AmbushRuntime.factions();
        Vec3 start = shooter.getEyePosition();
        Vec3 end = AirshipCrewCoordinates.targetEyeInCrewFrame(shooter, target);
        if (start == null || end == null)
            return false;
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        // A segment under 0.001 blocks long gives no usable line, and its squared length is the
        // divisor for t below.
        if (!Double.isFinite(lengthSquared) || lengthSquared <= 1.0E-6)
            return false;

        // Inflating by 0.9 keeps bodies near the line even when the segment is almost
        // axis-parallel and its bounding box is thin.
        AABB corridor = new AABB(start, end).inflate(0.9);
        List<LivingEntity> candidates = level.getEntitiesOfClass(LivingEntity.class, corridor,
                living -> living != shooter
                        && living != target
                        && living.isAlive());
        for (LivingEntity candidate : candidates) {
            // Owner tags are checked first; the faction lookup runs only when they don't match and
            // both the shooter's faction and the registry are known.
            boolean friendly = sameAmbushOwner(shooter, candidate);
            if (!friendly
                    && shooterFaction != null
                    && registry != null) {
                ResourceLocation candidateFaction = FactionMobs.factionOf(candidate);
                if (candidateFaction != null) {
                    FactionRelation relation = registry.relation(shooterFaction, candidateFaction);
                    friendly = shooterFaction.equals(candidateFaction)
                            || relation == FactionRelation.ALLY;
                }
            }
            if (!friendly)
                continue;

            // Project the body's center onto the shot segment and test the closest point.
            AABB body = candidate.getBoundingBox().inflate(0.15);
            Vec3 center = body.getCenter();
            // t is 0 at the shooter's eye and 1 at the target: with a segment of (10,0,0) and a
            // center 4 blocks along and 1 up, t is 0.4 and the nearest point is 4 blocks along.
            double t = center.subtract(start).dot(segment) / lengthSquared;
            if (t <= 0.0 || t >= 1.0)
                continue;
            Vec3 nearest = start.add(segment.scale(t));
            if (body.contains(nearest))
                return true;
            // Width 0.6 gives 0.39, which is raised to the 0.4 floor; width 1.4 gives 0.91.
            double radius = Math.max(0.4, candidate.getBbWidth() * 0.65);
            if (center.distanceToSqr(nearest) <= radius * radius)
                return true;
        }
        return false;
    }

    /** The entity's expedition owner tag, or null when it has none. */
    private static String ambushOwnerTag(Entity entity) {
        if (entity == null)
            return null;
        for (String tag : entity.getTags()) {
            if (tag.startsWith("ambush_owner_")) {
                return tag;
            }
        }
        return null;
    }

    /**
     * An untagged first entity is never an owner match, even against another untagged one.
     */
    private static boolean sameAmbushOwner(Entity first,
            Entity second) {
        String owner = ambushOwnerTag(first);
        return owner != null && owner.equals(ambushOwnerTag(second));
    }
}
