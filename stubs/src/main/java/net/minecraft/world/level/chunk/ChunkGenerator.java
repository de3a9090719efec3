// Stand-in for Minecraft's ChunkGenerator: finds the nearest recorded structure start (this flat world generates none).
package net.minecraft.world.level.chunk;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class ChunkGenerator {
    /**
     * skipKnown is ignored and only structure starts already recorded in the level are searched,
     * unlike Minecraft, which also locates structures not yet generated.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures, BlockPos pos, int searchRadius, boolean skipKnown) {
        Pair<BlockPos, Holder<Structure>> best = null;
        double bestDistance = (searchRadius * 16.0) * (searchRadius * 16.0);
        for (StructureStart start : level.structureManager().starts()) {
            if (!structures.stream().anyMatch(holder -> holder.value() == start.getStructure())) continue;
            BlockPos center = start.getBoundingBox().getCenter();
            double distance = center.distSqr(pos);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = Pair.of(center, start.getStructureHolder());
            }
        }
        return best;
    }
}
