/*
 * Computes the elevation angle for a cannon shot to reach a point at a given horizontal distance
 * and height difference. The inputs are muzzle speed, per-tick gravity and an optional per-tick
 * drag fraction. The drag-free case uses the closed-form projectile formula. With drag, the angle
 * is found by searching over flight time in ticks. Both return NaN for invalid inputs or
 * unreachable targets, and highArc picks the steeper of the two solutions.
 */
package com.cydeto.ambush;

/** Ballistic launch-angle solver, with and without per-tick drag. */
final class CannonTrajectory {
    private CannonTrajectory() {}

    /**
     * High arc is chosen when trajectory is "high", or when the distance reaches a finite,
     * non-negative threshold. With threshold 40, a distance of 50 gives true and 30 gives false.
     */
    static boolean useHighArc(String trajectory, double horizontalDistance, double highArcMinimumRange) {
        return "high".equals(trajectory)
                || (Double.isFinite(horizontalDistance)
                        && Double.isFinite(highArcMinimumRange)
                        && highArcMinimumRange >= 0.0
                        && horizontalDistance >= highArcMinimumRange);
    }

    /** Launch angle in radians with per-tick drag, or NaN when no reachable shot exists. */
    static double angle(double horizontalDistance, double verticalDifference, double velocity, double gravity, double drag, boolean highArc) {
        // A drag of exactly zero would divide by zero in travelFactor, so it uses the closed form
        // instead.
        if (drag == 0.0) return angle(horizontalDistance, verticalDifference, velocity, gravity, highArc);
        if (!Double.isFinite(horizontalDistance + verticalDifference + velocity + gravity + drag)
                || horizontalDistance <= 0.0 || velocity <= 0.0 || gravity < 0.0 || drag <= 0.0 || drag >= 1.0) {
            return Double.NaN;
        }
        // Ternary search for the flight time that needs the lowest launch speed.
        double lowTime = 0.0001, highTime = 600.0;
        // Ternary search treats required speed over flight time as single-valleyed. Over 75 steps
        // it shrinks the 0.0001 to 600 tick window by a factor of (2/3)^75.
        for (int i = 0; i < 75; i++) {
            double first = lowTime + (highTime - lowTime) / 3.0;
            double second = highTime - (highTime - lowTime) / 3.0;
            if (requiredSpeedSquared(first, horizontalDistance, verticalDifference, gravity, drag)
                    < requiredSpeedSquared(second, horizontalDistance, verticalDifference, gravity, drag)) {
                highTime = second;
            } else {
                lowTime = first;
            }
        }
        double minimumTime = (lowTime + highTime) / 2.0;
        double availableSquared = velocity * velocity;
        // If even the cheapest flight time needs more speed than is available, the target is out
        // of range.
        if (requiredSpeedSquared(minimumTime, horizontalDistance, verticalDifference, gravity, drag) > availableSquared) {
            return Double.NaN;
        }
        // The low arc uses flight times shorter than the minimum-speed time, and the high arc uses
        // longer ones, capped at 600 ticks.
        double minTime = highArc ? minimumTime : 0.0001;
        double maxTime = highArc ? 600.0 : minimumTime;
        // If 600 ticks still needs less speed than available, the matching high-arc time lies
        // beyond the window, so the result is NaN.
        if (highArc && requiredSpeedSquared(maxTime, horizontalDistance, verticalDifference, gravity, drag) < availableSquared) {
            return Double.NaN;
        }
        // Bisect on the chosen side for the flight time matching the available speed.
        for (int i = 0; i < 55; i++) {
            double time = (minTime + maxTime) / 2.0;
            boolean needsMore = requiredSpeedSquared(time, horizontalDistance, verticalDifference, gravity, drag)
                    > availableSquared;
            // On the low side required speed falls as time grows, so needing more moves later. On
            // the high side it rises, so the direction flips.
            if (needsMore == highArc) maxTime = time; else minTime = time;
        }
        double time = (minTime + maxTime) / 2.0;
        double factor = travelFactor(time, drag);
        double horizontalVelocity = horizontalDistance / factor;
        // Derived from travelFactor, the gravity term (g/d)(t - factor) is the fall accumulated
        // under drag, which the launch must offset.
        double verticalVelocity = (verticalDifference + (gravity / drag) * (time - factor)) / factor;
        return Math.atan2(verticalVelocity, horizontalVelocity);
    }

    /**
     * Equals the sum of (1-d)^k for k = 1..t, which is (1-d)(1-(1-d)^t)/d. It is computed via
     * expm1 and log1p to stay accurate for small drag.
     */
    private static double travelFactor(double time, double drag) {
        return (1.0 - drag) * -Math.expm1(time * Math.log1p(-drag)) / drag;
    }

    private static double requiredSpeedSquared(double time, double horizontalDistance,
            double verticalDifference, double gravity, double drag) {
        double factor = travelFactor(time, drag);
        double horizontalVelocity = horizontalDistance / factor;
        double verticalVelocity = (verticalDifference + (gravity / drag) * (time - factor)) / factor;
        return horizontalVelocity * horizontalVelocity + verticalVelocity * verticalVelocity;
    }

    /** Drag-free elevation angle in radians, or NaN when no reachable shot exists. */
    static double angle(double horizontalDistance, double verticalDifference, double velocity, double gravity, boolean highArc) {
        if (!Double.isFinite(horizontalDistance) || !Double.isFinite(verticalDifference)
                || !Double.isFinite(velocity) || !Double.isFinite(gravity)
                || horizontalDistance <= 0.0 || velocity <= 0.0 || gravity < 0.0) {
            return Double.NaN;
        }
        // Without gravity the shot aims straight at the target.
        if (gravity == 0.0) return Math.atan2(verticalDifference, horizontalDistance);

        double squaredVelocity = velocity * velocity;
        // The radicand is v^4 - g(g x^2 + 2 y v^2). For v=2, g=0.05, x=40, y=0 it is 12, giving
        // atan(0.268), about 15 degrees, for the low arc and atan(3.732), about 75 degrees, for
        // the high arc.
        double radicand = squaredVelocity * squaredVelocity
                - gravity * (gravity * horizontalDistance * horizontalDistance
                        + 2.0 * verticalDifference * squaredVelocity);
        if (radicand < 0.0) return Double.NaN;
        double sign = highArc ? 1.0 : -1.0;
        return Math.atan((squaredVelocity + sign * Math.sqrt(radicand))
                / (gravity * horizontalDistance));
    }
}
