package com.cydeto.ambush;

/**
 * Probability settings for a probabilistic Ambush action, in percentage points.
 *
 * <p>A {@code build_up} policy adds {@code increaseOnFailurePercent} per recorded failure,
 * capped at the larger of base and maximum. A non-negative {@code afterSuccessPercent}
 * replaces the chance when the event has happened before.
 */
record ChancePolicy(String mode, double basePercent, double increaseOnFailurePercent,
                    double maximumPercent, boolean resetOnSuccess, double afterSuccessPercent) {
    boolean buildsUp() { return "build_up".equals(mode); }
    /** Whether a non-negative after-success value is configured. */
    boolean steppedDown() { return afterSuccessPercent >= 0.0; }

    /**
     * For base 10, increase 5 and max 30: 3 failures give 25 and 10 failures give 30. Negative
     * failures count as 0. A maximum below the base never lowers the base.
     */
    double current(int failures) {
        double cap = Math.max(basePercent, maximumPercent);
        return Math.min(cap, basePercent
                + (buildsUp() ? Math.max(0, failures) * increaseOnFailurePercent : 0.0));
    }

    /** Uses the after-success value when the event happened before and one is configured. */
    double current(int failures, boolean postSuccess) {
        // The after-success value is returned as-is, without the cap.
        return postSuccess && steppedDown() ? afterSuccessPercent : current(failures);
    }
}
