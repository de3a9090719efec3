/*
 * Plausibility checks for projectiles that cross between ship and world frames, plus a helper that
 * derives motion from two already-transformed points and a throttle for diagnostic logging. sane
 * combines the position, velocity and bounding box checks, and a projectile passes only if all
 * three hold. The throttle keeps its last logged tick in one static field shared by every caller.
 */
package com.cydeto.ambush;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Small validation envelope for projectile frame crossings. Velocity is
 * recomputed from two transformed endpoints rather than transformed directly.
 */
final class AirshipProjectileFrame {
    /**
     * Limit on velocity length in blocks per tick; saneVelocity compares squared values, so 64
     * becomes 4096.
     */
    private static final double MAX_REASONABLE_PROJECTILE_SPEED = 64.0;
    private static final double MAX_REASONABLE_PROJECTILE_AABB_EDGE = 32.0;
    /**
     * Long.MIN_VALUE marks that nothing has been logged yet.
     */
    private static long lastMalformedLogTick = Long.MIN_VALUE;

    private AirshipProjectileFrame() {
    }

    static boolean finite(Vec3 value) {
        // Null counts as not finite, so every check built on this also rejects null.
        return value != null
            && Double.isFinite(value.x)
            && Double.isFinite(value.y)
            && Double.isFinite(value.z);
    }

    static boolean saneVelocity(Vec3 velocity) {
        if (!finite(velocity)) return false;
        double maxSquared = MAX_REASONABLE_PROJECTILE_SPEED
            * MAX_REASONABLE_PROJECTILE_SPEED;
        return velocity.lengthSqr() <= maxSquared;
    }

    static boolean saneBoundingBox(AABB box) {
        if (box == null) return false;
        if (!Double.isFinite(box.minX)
            || !Double.isFinite(box.minY)
            || !Double.isFinite(box.minZ)
            || !Double.isFinite(box.maxX)
            || !Double.isFinite(box.maxY)
            || !Double.isFinite(box.maxZ)) {
            return false;
        }
        // Each axis is checked on its own: an edge of exactly 32 passes, 32.5 fails.
        return box.getXsize() <= MAX_REASONABLE_PROJECTILE_AABB_EDGE
            && box.getYsize() <= MAX_REASONABLE_PROJECTILE_AABB_EDGE
            && box.getZsize() <= MAX_REASONABLE_PROJECTILE_AABB_EDGE;
    }

    static boolean sane(Projectile projectile) {
        if (projectile == null) return false;
        return finite(projectile.position())
            && saneVelocity(projectile.getDeltaMovement())
            && saneBoundingBox(projectile.getBoundingBox());
    }

    /** Generic rigid-frame velocity transform. Invalid transformed points collapse to no motion. */
    static Vec3 transformDirectionViaPositions(
        Vec3 transformedOrigin,
        Vec3 transformedEndpoint
    ) {
        if (!finite(transformedOrigin) || !finite(transformedEndpoint)) return Vec3.ZERO;
        // Subtracting the two transformed points cancels the translation both received, leaving
        // only the rotated direction and its length.
        return transformedEndpoint.subtract(transformedOrigin);
    }

    /** True when the projectile's owner carries the ambush ownership tag. */
    static boolean ownedByAmbush(Projectile projectile) {
        if (projectile == null) return false;
        Entity owner = projectile.getOwner();
        if (owner == null) return false;
        // Only the direct owner's tags are checked.
        return owner.getTags().contains("ambush_owned");
    }

    /** Rate-limits malformed-frame diagnostics to one per 20 ticks. */
    static boolean shouldLogMalformed(long gameTime) {
        // Suppresses only within 20 ticks after the last log: last at 100 blocks 101 to 119 and
        // allows 120. A gameTime below the last one logs again and restarts the window.
        if (lastMalformedLogTick != Long.MIN_VALUE
            && gameTime >= lastMalformedLogTick
            && gameTime - lastMalformedLogTick < 20L) {
            return false;
        }
        // Recording the tick here means a true result also claims the next 20-tick window.
        lastMalformedLogTick = gameTime;
        return true;
    }
}
