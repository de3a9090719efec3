// Stand-in for Sable's ServerSubLevel: a sub-level of a server level, with its plot and its heat map (splitting).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.heat.SubLevelHeatMapManager;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

public class ServerSubLevel extends SubLevel {
    private final ServerSubLevelContainer container;
    private final ServerLevelPlot plot;
    private final SubLevelHeatMapManager heatMapManager;

    /** Made by {@link ServerSubLevelContainer#allocateNewSubLevel}. */
    public ServerSubLevel(ServerSubLevelContainer container, UUID uniqueId, ChunkPos plotOrigin, BlockPos centerBlock, Pose3d pose) {
        super(uniqueId, pose);
        this.container = container;
        this.plot = new ServerLevelPlot(this, plotOrigin, centerBlock);
        this.heatMapManager = new SubLevelHeatMapManager(this);
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    public SubLevelHeatMapManager getHeatMapManager() {
        return heatMapManager;
    }

    @Override
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic box = plot.getBoundingBox();
        if (box == null) return null;
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 world = logicalPose().transformPosition(new Vec3(
                    (corner & 1) == 0 ? box.minX() : box.maxX() + 1,
                    (corner & 2) == 0 ? box.minY() : box.maxY() + 1,
                    (corner & 4) == 0 ? box.minZ() : box.maxZ() + 1));
            minX = Math.min(minX, world.x);
            minY = Math.min(minY, world.y);
            minZ = Math.min(minZ, world.z);
            maxX = Math.max(maxX, world.x);
            maxY = Math.max(maxY, world.y);
            maxZ = Math.max(maxZ, world.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
