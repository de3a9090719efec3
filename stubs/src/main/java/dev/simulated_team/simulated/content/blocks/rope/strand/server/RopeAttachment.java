// Stand-in for Simulated's RopeAttachment: where a strand is tied, and the sub-level (ship) of that block, if any.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import dev.simulated_team.simulated.content.blocks.rope.RopeStrandHolderBehavior;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public record RopeAttachment(BlockPos pos, UUID subLevelID, RopeStrandHolderBehavior holder) {
}
