/*
 * Picks a 0–15 altitude signal for a ship and keeps the stepping and response state in its
 * ShipRecord. choose clamps the desired and current signals and holds the current one while the
 * ship is within a stable band of its target. After each change it waits until the ship moves, its
 * vertical speed changes, or a deadline passes, then steps toward the desired signal.
 * settledAtTarget and outsideHold are stateless band checks. A separate lease with an end tick
 * decides which ControlAuthority may drive altitude, and it drops back to HOVER once it expires.
 */
package com.cydeto.ambush;

final class AltitudeSignalController {

  /**
   * Number of ticks choose waits for the ship to respond to a signal change before it will step
   * again regardless.
   */
  private static final long DEFAULT_RESPONSE_TICKS = 40L;
  private static final double MIN_RESPONSE_MOVEMENT = 0.5D;
  private static final double MIN_RESPONSE_VELOCITY = 0.01D;

  private AltitudeSignalController() {}

  static boolean settledAtTarget(
      final double currentY,
      final double targetY,
      final double verticalVelocity,
      final double tolerance) {
    // Settling needs the position within max(0.5, tolerance) blocks and a vertical speed of at
    // most 0.02; any NaN or infinite input counts as not settled.
    return Double.isFinite(currentY)
        && Double.isFinite(targetY)
        && Double.isFinite(verticalVelocity)
        && Math.abs(currentY - targetY) <= Math.max(0.5D, tolerance)
        && Math.abs(verticalVelocity) <= 0.02D;
  }

  static boolean outsideHold(
      final double currentY,
      final double targetY,
      final double releaseBlocks) {
    // Non-finite positions count as outside the hold, and the release band is never narrower than
    // one block.
    return !Double.isFinite(currentY)
        || !Double.isFinite(targetY)
        || Math.abs(currentY - targetY) > Math.max(1.0D, releaseBlocks);
  }

  static int choose(
      final ShipRecord record,
      final long gameTime,
      final double currentY,
      final double targetY,
      final double verticalVelocity,
      final int desiredSignal,
      final int currentSignal,
      final int maxSignalStep,
      final double tolerance,
      final boolean safetyOverride) {
    final int desired = clampSignal(desiredSignal);
    final int current = clampSignal(currentSignal);
    // A negative stable signal marks a record that has not been initialised, so it is seeded from
    // the current signal.
    if (record.stableAltitudeSignal < 0) {
      record.stableAltitudeSignal = current;
    }
    final double error = targetY - currentY;
    // Example: tolerance 3 gives a band of 1.5 and tolerance 0.4 gives 0.5. Inside the band any
    // pending response is dropped and the current signal is kept, unless safetyOverride forces
    // stepping.
    final double stableBand = Math.max(0.5D, tolerance * 0.5D);
    if (!safetyOverride && Math.abs(error) <= stableBand) {
      record.awaitingAltitudeResponse = false;
      record.pendingAltitudeSignal = -1;
      record.stableAltitudeSignal = current;
      return current;
    }
    // While a response is awaited, the signal stays frozen until the ship has moved 0.5 blocks
    // from its baseline or its vertical speed clearly exceeds the baseline speed; once the
    // deadline tick is reached this wait is skipped.
    if (!safetyOverride && record.awaitingAltitudeResponse && gameTime < record.altitudeResponseDeadline) {
      final double baselineY = record.altitudeSignalBaselineY;
      final double moved = Double.isFinite(baselineY) ? Math.abs(currentY - baselineY) : 0.0D;
      final double baselineVelocity = Double.isFinite(record.altitudeSignalBaselineVelocity)
          ? Math.abs(record.altitudeSignalBaselineVelocity)
          : 0.0D;
      final boolean movementResponded = moved >= MIN_RESPONSE_MOVEMENT;
      // Example: a baseline velocity of -0.03 needs an absolute velocity of at least 0.035, and a
      // baseline near zero still needs 0.01.
      final boolean velocityResponded = Math.abs(verticalVelocity) >= Math.max(MIN_RESPONSE_VELOCITY, baselineVelocity + 0.005D);
      if (!movementResponded && !velocityResponded) return current;
      record.awaitingAltitudeResponse = false;
    }
    // The step is clamped to 1..15, so a zero or negative maxSignalStep still moves one level.
    // Example: current 4, desired 12 and step 3 give 7.
    final int step = Math.max(1, Math.min(15, maxSignalStep));
    final int next;
    if (desired > current) {
      next = Math.min(desired, current + step);
    } else if (desired < current) {
      next = Math.max(desired, current - step);
    } else {
      next = current;
    }
    // Every real change opens a 40-tick response window and snapshots position and velocity as the
    // baseline that the next call measures movement against.
    if (next != current) {
      record.pendingAltitudeSignal = next;
      record.altitudeSignalChangedAt = gameTime;
      record.altitudeResponseDeadline = gameTime + DEFAULT_RESPONSE_TICKS;
      record.altitudeSignalBaselineY = currentY;
      record.altitudeSignalBaselineVelocity = verticalVelocity;
      record.awaitingAltitudeResponse = true;
    } else {
      record.pendingAltitudeSignal = -1;
    }
    return next;
  }

  static boolean authorityAllows(
      final ShipRecord record,
      final long gameTime,
      final ControlAuthority requester) {
    // Expired leases are reset first. With no active lease any requester is allowed; otherwise
    // only a requester that can override the holder.
    clearExpiredAuthority(record, gameTime);
    if (record.altitudeAuthorityUntil <= gameTime) return true;
    return requester.canOverride(record.altitudeAuthority);
  }

  static void lease(final ShipRecord record, final ControlAuthority authority, final long untilTick) {
    // Null inputs or a non-positive end tick are ignored. The override check looks only at whether
    // an end tick is set, not at the current tick, so a lease stays in force against weaker
    // authorities until clearExpiredAuthority runs.
    if (record == null || authority == null || untilTick <= 0L) return;
    if (record.altitudeAuthorityUntil > 0L
        && !authority.canOverride(record.altitudeAuthority)) {
      return;
    }
    record.altitudeAuthority = authority;
    record.altitudeAuthorityUntil = untilTick;
  }

  static void clearExpiredAuthority(final ShipRecord record, final long gameTime) {
    // A lease counts as expired once its end tick is at or before gameTime.
    if (record == null || record.altitudeAuthorityUntil > gameTime) return;
    record.altitudeAuthority = ControlAuthority.HOVER;
    record.altitudeAuthorityUntil = 0L;
  }

  /**
   * NaN baselines make choose treat the movement and the baseline velocity as zero if it is ever
   * awaiting a response without a fresh snapshot.
   */
  static void resetResponseState(final ShipRecord record) {
    if (record == null) return;
    record.pendingAltitudeSignal = -1;
    record.awaitingAltitudeResponse = false;
    record.altitudeResponseDeadline = 0L;
    record.altitudeSignalBaselineY = Double.NaN;
    record.altitudeSignalBaselineVelocity = Double.NaN;
  }

  private static int clampSignal(final int signal) {
    return Math.max(0, Math.min(15, signal));
  }
}
