/*
 * Outcome of a surface flatness check, carrying the measured height range, largest neighbour step,
 * support and fluid fractions and a reason; the two factories set the accepted flag, so the reason
 * "accepted" appears only on accepted results.
 */
package com.cydeto.ambush;

record SurfaceFlatnessResult(
    boolean accepted,
    int minimumY,
    int maximumY,
    int maximumObservedNeighborDelta,
    double supportFraction,
    double fluidFraction,
    String reason
) {
    static SurfaceFlatnessResult accepted(int minimumY, int maximumY, int neighborDelta,
                                          double supportFraction, double fluidFraction) {
        return new SurfaceFlatnessResult(true, minimumY, maximumY, neighborDelta, supportFraction, fluidFraction,
            "accepted");
    }

    static SurfaceFlatnessResult rejected(int minimumY, int maximumY, int neighborDelta,
                                          double supportFraction, double fluidFraction, String reason) {
        return new SurfaceFlatnessResult(false, minimumY, maximumY, neighborDelta, supportFraction, fluidFraction,
            reason);
    }
}
