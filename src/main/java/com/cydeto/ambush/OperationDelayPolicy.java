/*
 * Gives retry delays that double per attempt, starting at 20 ticks and capped at 1200, plus an
 * attempt-limit check.
 */
package com.cydeto.ambush;

/** Bounded exponential backoff, in ticks. */
final class OperationDelayPolicy {
    static long delayTicks(int attempts) {
        int bounded = Math.max(1, attempts);
        // Attempts below 1 count as 1: attempt 1 gives 20, attempt 3 gives 80, and attempt 7 gives
        // 1280, capped to 1200.
        return Math.min(1_200L, 20L << Math.min(6, bounded - 1));
    }

    static boolean exhausted(int attempts, int maximumAttempts) {
        return attempts >= Math.max(1, maximumAttempts);
    }

    private OperationDelayPolicy() {}
}
