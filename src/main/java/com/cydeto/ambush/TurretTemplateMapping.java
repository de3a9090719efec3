/*
 * Picks the one offset that maps a turret template onto a set of placed blocks. Offsets are
 * proposed only by pairing each placed block whose id ends in cannon_mount with every template
 * block of the same id. Each offset is scored by how many placed blocks fall on a template
 * position holding the identical id. The top score wins only if no other offset reaches it.
 */
package com.cydeto.ambush;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Finds the translation that best aligns a turret template with placed blocks.
 */
final class TurretTemplateMapping {
    private TurretTemplateMapping() {
    }

    static BlockPos uniqueOrigin(Map<BlockPos, String> template, Map<BlockPos, String> child) {
        Set<BlockPos> candidates = new HashSet<>();
        for (Map.Entry<BlockPos, String> childEntry : child.entrySet()) {
            if (!childEntry.getValue().endsWith("cannon_mount")) {
                continue;
            }
            for (Map.Entry<BlockPos, String> templateEntry : template.entrySet()) {
                if (childEntry.getValue().equals(templateEntry.getValue())) {
                    // The offset is placed position minus template position, so template position
                    // plus offset gives the placed block.
                    candidates.add(childEntry.getKey().subtract(templateEntry.getKey()));
                }
            }
        }

        // A candidate must match more than the single mount block it was derived from.
        BlockPos best = null;
        int bestScore = 1;
        boolean unique = true;
        for (BlockPos candidate : candidates) {
            int score = 0;
            for (Map.Entry<BlockPos, String> entry : child.entrySet()) {
                BlockPos source = entry.getKey().subtract(candidate);
                if (entry.getValue().equals(template.get(source))) {
                    score++;
                }
            }
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
                unique = true;
            } else if (score == bestScore) {
                unique = false;
            }
        }
        return unique ? best : null;
    }
}
