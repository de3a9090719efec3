// Stand-in for Sable's SubLevelAssemblyHelper: turns blocks of the world into a sub-level that stays where they stood.
package dev.ryanhcode.sable.api;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /**
     * Takes the blocks (and block entity contents) at the given world positions out of the level into a new sub-level.
     * The anchor becomes the plot's centre block and the pose places every block where it stood, unrotated.
     * Air is skipped; returns null when no position holds a block. Blocks must lie within 512 blocks of the anchor on x and z.
     */
    public static ServerSubLevel assembleBlocks(ServerLevel level, BlockPos anchor, Iterable<BlockPos> blocks) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            BlockPos local = pos.subtract(anchor);
            states.put(local, state);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) blockEntities.put(local, blockEntity);
        }
        if (states.isEmpty()) return null;
        ServerSubLevel subLevel = SubLevelContainer.getContainer(level).allocateNewSubLevel(anchor.getY(),
                new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), new Quaterniond(), states, blockEntities);
        for (BlockPos local : states.keySet())
            level.setBlock(anchor.offset(local), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_SUPPRESS_DROPS);
        return subLevel;
    }
}
