// Stand-in for Create Big Cannons' BigCannonBlock: a cannon block, and the sync of changed loads (no client: a no-op).
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.Set;
import net.minecraft.core.BlockPos;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public interface BigCannonBlock {
    /**
     * Does nothing in this stub; in Create Big Cannons it writes the changed blocks' data and
     * sends it to clients.
     */
    static void writeAndSyncMultipleBlockData(Set<BlockPos> changed, PitchOrientedContraptionEntity entity, MountedBigCannonContraption contraption) {
    }
}
