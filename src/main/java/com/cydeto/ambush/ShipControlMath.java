/*
 * Pure steering and altitude math in degrees. Bearings follow a compass convention: north
 * (negative z) is 0, east 90, south 180, west -90. The result of wrapDegrees lies in [-180, 180].
 * Yaw helpers subtract the ship's authored front bearing, so a heading is expressed relative to
 * whichever side is the front.
 */
package com.cydeto.ambush;

import java.util.Locale;

final class ShipControlMath {
    /**
     * Only near ±180, where the target is almost directly behind, the sign is forced: "left" gives
     * negative, "right" positive.
     */
    static double behindBearing(double bearing, String preferred) {
        if (Math.abs(bearing) >= 179.0) {
            if ("left".equals(preferred)) return -Math.abs(bearing);
            if ("right".equals(preferred)) return Math.abs(bearing);
        }
        return bearing;
    }

    /**
     * Example: target 80, ship 70, deadband 2, gain 1.5, hover 8, range 0..15: the corrected
     * distance 8 gives 8 + 12 = 20, clamped to 15.
     */
    static int altitudeSignal(double targetY, double shipY, double deadband, double gain, int minimum, int hover, int maximum) {
        double distance = targetY - shipY;
        double correctedDistance = Math.abs(distance) <= deadband ? 0.0
                : Math.copySign(Math.abs(distance) - deadband, distance);
        int signal = (int) Math.round(hover + (correctedDistance * gain));
        return Math.max(minimum, Math.min(maximum, signal));
    }

    /**
     * Same as altitudeSignal without rounding to an int.
     */
    static double altitudeSignalPrecise(double targetY, double shipY, double deadband, double gain, int minimum, int hover, int maximum) {
        double distance = targetY - shipY;
        double corrected = Math.abs(distance) <= deadband ? 0.0 : Math.copySign(Math.abs(distance) - deadband, distance);
        return Math.max(minimum, Math.min(maximum, hover + corrected * gain));
    }

    /**
     * Beyond the band, the bearing shrinks from bank*90 to 0 over range; inside it, it grows
     * toward bank*180. Example bank 1, target 40, deadband 5, range 20: distance 55 gives pull 0.5
     * and 45; distance 30 gives escape 0.25 and 112.5.
     */
    static double desiredPlayerBearing(int bank, double distance, double target, double deadband, double range) {
        if (distance > target + deadband) {
            double pull = Math.min(1.0, (distance - target - deadband) / range);
            return bank * 90 * (1.0 - pull);
        }
        if (distance < Math.max(0.0, target - deadband)) {
            double escape = Math.min(1.0, (target - deadband - distance) / range);
            return bank * (90.0 + 90.0 * escape);
        }
        return bank * 90;
    }

    static double wrapDegrees(double degrees) {
        // Java % keeps the sign, so both corrections are needed: 540 gives 180, -190 gives 170.
        double normalized = degrees % 360.0;
        if (normalized > 180.0) normalized -= 360.0;
        if (normalized < -180.0) normalized += 360.0;
        return normalized;
    }

    static boolean crossedAimTarget(double previousErrorDegrees, double currentErrorDegrees, double aimDeadband) {
        // A jump over 90 degrees is a wrap across ±180, not a crossing: 5 to -3 with deadband 4 is
        // true, 170 to -170 is false.
        return Math.signum(previousErrorDegrees) != Math.signum(currentErrorDegrees)
                && Math.max(Math.abs(previousErrorDegrees), Math.abs(currentErrorDegrees)) > aimDeadband
                && Math.abs(currentErrorDegrees - previousErrorDegrees) <= 90.0;
    }

    static double northAuthoredFacingYaw(double shipX, double shipZ, double targetX, double targetZ) {
        double dx = targetX - shipX;
        double dz = targetZ - shipZ;
        // Example: a target straight north gives 0, straight east 90.
        return wrapDegrees(Math.toDegrees(Math.atan2(-dx, dz)) + 180.0);
    }

    static double authoredFacingYaw(String front, double shipX, double shipZ, double targetX, double targetZ) {
        return wrapDegrees(northAuthoredFacingYaw(shipX, shipZ, targetX, targetZ) - frontBearing(front));
    }

    static double targetBearingForFront(String front, double northRelativeYaw) {
        return wrapDegrees(northRelativeYaw - frontBearing(front));
    }

    static double orbitTangentYaw(String front, double shipX, double shipZ,
                                  double targetX, double targetZ, boolean clockwise) {
        double targetBearing = northAuthoredFacingYaw(shipX, shipZ, targetX, targetZ);
        double shipBearingFromTarget = wrapDegrees(targetBearing + 180.0);
        // Example: a ship due south of the target moving clockwise gets 180 + 90, which wraps to
        // -90 (west).
        double travelBearing = wrapDegrees(shipBearingFromTarget + (clockwise ? 90 : -90));
        return wrapDegrees(travelBearing - frontBearing(front));
    }

    static float steeringAngle(double actualYaw, double desiredYaw, boolean negatedRight, float limitDegrees) {
        // Example: actual 10, desired 350 wraps to 20, then clamps to 15 at a 15-degree limit.
        float angle = (float) wrapDegrees(actualYaw - desiredYaw);
        if (negatedRight) angle = -angle;
        return Math.max(-limitDegrees, Math.min(limitDegrees, angle));
    }

    private static double frontBearing(String front) {
        // Null and unknown names count as north; matching ignores case.
        return switch (front == null ? "north" : front.toLowerCase(Locale.ROOT)) {
            case "east" -> 90.0;
            case "south" -> 180.0;
            case "west" -> -90.0;
            default -> 0.0;
        };
    }

    private ShipControlMath() {}
}
