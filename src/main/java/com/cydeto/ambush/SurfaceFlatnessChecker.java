/*
 * Judges whether the ground under and around a footprint is flat, firm and dry enough by sampling
 * the top surface on a grid and testing it against a SurfaceFlatnessConfig. evaluate widens the
 * footprint by the padding, samples every sampleStep blocks at offsets from the origin, counts
 * firm and fluid samples and tracks the lowest and highest surface; maximumNeighborDelta then
 * compares each sample with its east and south grid neighbours. The checks run in a fixed order,
 * overall height span, neighbour step, support fraction and fluid fraction, and the first that
 * fails sets the rejection reason; passing all four yields an accepted result holding the measured
 * values.
 */
package com.cydeto.ambush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

final class SurfaceFlatnessChecker {
    /**
     * localX and localZ are offsets from the origin, not world coordinates; y is the surface block
     * height at that column.
     */
    private static final class Sample {
        private final int localX;
        private final int localZ;
        private final int y;

        private Sample(int localX, int localZ, int y) {
            this.localX = localX;
            this.localZ = localZ;
            this.y = y;
        }
    }

    private SurfaceFlatnessChecker() {
    }

    static SurfaceFlatnessResult evaluate(ServerLevel level, BlockPos origin, int minX, int maxX,
                                          int minZ, int maxZ, SurfaceFlatnessConfig config) {
        // Rejects with the worst values, an unbounded neighbour step, no support and all fluid, so
        // no field looks acceptable.
        if (level == null || origin == null || config == null || minX > maxX || minZ > maxZ) {
            return SurfaceFlatnessResult.rejected(0, 0, Integer.MAX_VALUE, 0.0D, 1.0D,
                "missing level/origin/config or empty footprint");
        }
        // Bounds stay relative to the origin. Example: footprint -3..3 with padding 2 becomes
        // -5..5, and step 2 samples -5, -3, ..., 5, giving 6 per axis and 36 samples; when the
        // span is not a multiple of the step, the far edge is not sampled.
        int startX = minX - config.padding();
        int endX = maxX + config.padding();
        int startZ = minZ - config.padding();
        int endZ = maxZ + config.padding();
        int step = config.sampleStep();
        List<Sample> samples = new ArrayList<>();
        int existingMinY = Integer.MAX_VALUE;
        int existingMaxY = Integer.MIN_VALUE;
        int fluids = 0;
        int firmSurfaces = 0;
        int total = 0;
        for (int x = startX; x <= endX; x += step) {
            for (int z = startZ; z <= endZ; z += step) {
                int blockX = origin.getX() + x;
                int blockZ = origin.getZ() + z;
                // One below the heightmap value is the topmost motion-blocking block, skipping
                // leaves so a tree canopy does not count as the surface.
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, blockX, blockZ) - 1;
                BlockPos pos = new BlockPos(blockX, y, blockZ);
                BlockState state = level.getBlockState(pos);
                FluidState fluid = level.getFluidState(pos);
                // A block counts as support only if it has a collision shape, so air and
                // pass-through blocks lower the support fraction.
                boolean supported = !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
                if (supported) firmSurfaces++;
                if (!fluid.isEmpty()) fluids++;
                total++;
                existingMinY = Math.min(existingMinY, y);
                existingMaxY = Math.max(existingMaxY, y);
                samples.add(new Sample(x, z, y));
            }
        }
        if (total <= 0) {
            return SurfaceFlatnessResult.rejected(0, 0, Integer.MAX_VALUE, 0.0D, 1.0D,
                "surface sampling produced zero samples");
        }
        double solidFraction = firmSurfaces / (double)total;
        double fluidFraction = fluids / (double)total;
        // Example: surface heights 63, 64 and 66 give a span of 3, which exceeds the default limit
        // of 2 and rejects.
        int heightDelta = existingMaxY - existingMinY;
        int observedNeighborDelta = maximumNeighborDelta(samples, step);
        if (heightDelta > config.maxHeightDelta()) {
            return SurfaceFlatnessResult.rejected(existingMinY, existingMaxY, observedNeighborDelta, solidFraction,
                fluidFraction, "height delta " + heightDelta + " exceeds " + config.maxHeightDelta());
        }
        if (observedNeighborDelta > config.maxNeighborDelta()) {
            return SurfaceFlatnessResult.rejected(existingMinY, existingMaxY, observedNeighborDelta, solidFraction,
                fluidFraction, "neighbor height delta " + observedNeighborDelta + " exceeds " + config.maxNeighborDelta());
        }
        if (solidFraction < config.minimumSupportFraction()) {
            return SurfaceFlatnessResult.rejected(existingMinY, existingMaxY, observedNeighborDelta, solidFraction,
                fluidFraction, "support fraction " + solidFraction + " below " + config.minimumSupportFraction());
        }
        if (fluidFraction > config.maximumFluidFraction()) {
            return SurfaceFlatnessResult.rejected(existingMinY, existingMaxY, observedNeighborDelta, solidFraction,
                fluidFraction, "fluid fraction " + fluidFraction + " exceeds " + config.maximumFluidFraction());
        }
        return SurfaceFlatnessResult.accepted(existingMinY, existingMaxY, observedNeighborDelta, solidFraction,
            fluidFraction);
    }

    /**
     * Only samples exactly one step apart along x or z are compared, so diagonal steps are
     * ignored, edge samples just lack a neighbour, and a single sample yields 0.
     */
    private static int maximumNeighborDelta(List<Sample> samples, int step) {
        Map<Long, Integer> heights = new HashMap<>();
        for (Sample sample : samples) {
            heights.put(key(sample.localX, sample.localZ), sample.y);
        }
        int maximum = 0;
        for (Sample sample : samples) {
            Integer east = heights.get(key(sample.localX + step, sample.localZ));
            if (east != null) {
                maximum = Math.max(maximum, Math.abs(sample.y - east));
            }
            Integer south = heights.get(key(sample.localX, sample.localZ + step));
            if (south != null) {
                maximum = Math.max(maximum, Math.abs(sample.y - south));
            }
        }
        return maximum;
    }

    private static long key(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32 bits; masking z stops a negative z from
        // sign-extending over x, so distinct offset pairs give distinct keys.
        return (((long)x) << 32) ^ (z & 0xffffffffL);
    }
}
