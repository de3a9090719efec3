/*
 * Holds the limits for the surface flatness check, validated when built so the checker can count
 * on a step of at least 1 and fractions within 0..1. Bad values throw IllegalArgumentException
 * naming the JSON key. parse fills any missing key from DEFAULT, which pads by 2, samples every 2
 * blocks, allows a span of 2 and a neighbour step of 1, needs 90% supported samples and allows no
 * fluid; a null object gives null rather than DEFAULT.
 */
package com.cydeto.ambush;

import com.google.gson.JsonObject;

record SurfaceFlatnessConfig(
    int padding,
    int sampleStep,
    int maxHeightDelta,
    int maxNeighborDelta,
    double minimumSupportFraction,
    double maximumFluidFraction
) {
    static final SurfaceFlatnessConfig DEFAULT = new SurfaceFlatnessConfig(2, 2, 2, 1, .9, 0);

    SurfaceFlatnessConfig(int padding, int sampleStep, int maxHeightDelta, int maxNeighborDelta,
                          double minimumSupportFraction, double maximumFluidFraction) {
        if (padding < 0) throw new IllegalArgumentException("surface_flatness.padding must be >= 0");
        // A step below 1 would keep the checker's grid loops from advancing.
        if (sampleStep < 1) throw new IllegalArgumentException("surface_flatness.sample_step must be >= 1");
        if (maxHeightDelta < 0) throw new IllegalArgumentException("surface_flatness.max_height_delta must be >= 0");
        if (maxNeighborDelta < 0) throw new IllegalArgumentException("surface_flatness.max_neighbor_delta must be >= 0");
        // isFinite rejects NaN, which would otherwise slip through because every comparison with
        // NaN is false.
        if (!Double.isFinite(minimumSupportFraction) || minimumSupportFraction < 0 || minimumSupportFraction > 1) {
            throw new IllegalArgumentException("surface_flatness.minimum_support_fraction must be between 0 and 1");
        }
        if (!Double.isFinite(maximumFluidFraction) || maximumFluidFraction < 0 || maximumFluidFraction > 1) {
            throw new IllegalArgumentException("surface_flatness.maximum_fluid_fraction must be between 0 and 1");
        }
        this.padding = padding;
        this.sampleStep = sampleStep;
        this.maxHeightDelta = maxHeightDelta;
        this.maxNeighborDelta = maxNeighborDelta;
        this.minimumSupportFraction = minimumSupportFraction;
        this.maximumFluidFraction = maximumFluidFraction;
    }

    static SurfaceFlatnessConfig parse(JsonObject object) {
        if (object == null) return null;
        return new SurfaceFlatnessConfig(
            object.has("padding") ? object.get("padding").getAsInt() : DEFAULT.padding(),
            object.has("sample_step") ? object.get("sample_step").getAsInt() : DEFAULT.sampleStep(),
            object.has("max_height_delta") ? object.get("max_height_delta").getAsInt() : DEFAULT.maxHeightDelta(),
            object.has("max_neighbor_delta") ? object.get("max_neighbor_delta").getAsInt() : DEFAULT.maxNeighborDelta(),
            object.has("minimum_support_fraction") ? object.get("minimum_support_fraction").getAsDouble() : DEFAULT.minimumSupportFraction(),
            object.has("maximum_fluid_fraction") ? object.get("maximum_fluid_fraction").getAsDouble() : DEFAULT.maximumFluidFraction()
        );
    }
}
