package com.cydeto.ambush;

/** Weighted random choice over an array of weights. */
final class WeightedSelection {
    private WeightedSelection() {
    }

    /**
     * Picks an index with probability proportional to its weight; non-finite and non-positive weights count as 0 and
     * are never picked. Returns -1 when no weight is positive.
     */
    static int chooseIndex(double[] weights, double unitRoll) {
        double total = 0.0;
        int lastPositive = -1;
        for (int index = 0; index < weights.length; index++) {
            if (usable(weights[index])) {
                total += weights[index];
                lastPositive = index;
            }
        }
        if (lastPositive < 0) return -1;
        // The roll is clamped below 1.0, so the target stays under the total. A NaN roll counts as
        // 0 and picks the first usable weight.
        double roll = Double.isNaN(unitRoll) ? 0.0 : Math.max(0.0, Math.min(unitRoll, Math.nextDown(1.0)));
        double target = roll * total;
        double cursor = 0.0;
        for (int index = 0; index < weights.length; index++) {
            if (!usable(weights[index])) continue;
            cursor += weights[index];
            if (target < cursor) return index;
        }
        // Reached only when rounding in the running sum leaves the target at or above the final
        // cursor.
        return lastPositive;
    }

    private static boolean usable(double weight) {
        return Double.isFinite(weight) && weight > 0.0;
    }
}
