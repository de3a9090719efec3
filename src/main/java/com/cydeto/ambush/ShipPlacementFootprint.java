/*
 * Measures the spread of surface heights under a placement box, using a height function that the
 * caller supplies. It returns the lowest and highest heights found, or null when the box is too
 * large or any column has no height.
 */
package com.cydeto.ambush;

import java.util.function.ToIntBiFunction;

import net.minecraft.world.level.levelgen.structure.BoundingBox;

final class ShipPlacementFootprint {
    record Surface(int lowest, int highest) {
    }

    static Surface scan(BoundingBox bounds, ToIntBiFunction<Integer, Integer> height) {
        // Caps the scan at 4096 columns, such as 64 by 64 (65 by 64 fails). The long multiply
        // keeps huge spans from overflowing int.
        if ((long) bounds.getXSpan() * bounds.getZSpan() > 4096L) {
            return null;
        }
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                int y = height.applyAsInt(x, z);
                // Integer.MIN_VALUE means a column has no usable height, and it aborts the whole
                // scan rather than being skipped.
                if (y == Integer.MIN_VALUE) {
                    return null;
                }
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        // Example: column heights 62, 64 and 70 give Surface(62, 70).
        return new Surface(lowest, highest);
    }

    private ShipPlacementFootprint() {
    }
}
