// Stand-in for Create Big Cannons' MountedBigCannonContraption: the cannon's blocks (local positions from its breech
// along its orientation) with what is loaded in them; a fire spends the charges and launches the shell ahead of them.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;
import net.minecraft.world.phys.Vec3;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedProjectileBlock;
import rbasamoyai.createbigcannons.munitions.big_cannon.he_shell.HEShellProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.propellant.BigCartridgeBlock;

public class MountedBigCannonContraption {
    public final Map<BlockPos, BlockEntity> presentBlockEntities = new LinkedHashMap<>();
    private final Direction orientation;
    private boolean shotFired;

    public MountedBigCannonContraption(Direction orientation) {
        this.orientation = orientation;
    }

    public Direction initialOrientation() {
        return orientation;
    }

    public BlockPos getStartPos() {
        return BlockPos.ZERO;
    }

    /**
     * Always false in this stub, so no cannon assembled here is handled as a drop mortar; in
     * Create Big Cannons this depends on the blocks the cannon was assembled from.
     */
    public boolean isDropMortar() {
        return false;
    }

    boolean lastShotFired() {
        return shotFired;
    }

    /** Filled charges from the breech, then a fuzed shell: the shell leaves the muzzle at 2 blocks a tick per charge power. */
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        shotFired = false;
        int length = presentBlockEntities.size(), power = 0, slot = 0;
        for (; slot < length; slot++) {
            StructureBlockInfo info = behavior(slot).block();
            if (!(info.state().getBlock() instanceof BigCartridgeBlock) || !info.state().getValue(BigCartridgeBlock.FILLED)) break;
            power += info.nbt() == null ? 1 : Math.max(1, info.nbt().getInt("Power"));
        }
        if (power == 0 || slot >= length || !(behavior(slot).block().state().getBlock() instanceof FuzedProjectileBlock shellBlock)) return;
        HEShellProjectile shell = shellBlock.createProjectile(level, behavior(slot).block().nbt());
        Vec3 breech = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO), 0.0F);
        Vec3 axis = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO.relative(orientation)), 0.0F).subtract(breech).normalize();
        Vec3 muzzle = entity.toGlobalVector(Vec3.atCenterOf(BlockPos.ZERO.relative(orientation, length)), 0.0F);
        shell.moveTo(muzzle.x, muzzle.y, muzzle.z);
        shell.shoot(axis.x, axis.y, axis.z, Math.min(10.0F, 2.0F * power), 0.0F);
        level.addFreshEntity(shell);
        for (int spent = 0; spent <= slot; spent++) behavior(spent).removeBlock();
        shotFired = true;
    }

    private BigCannonBlockEntity.Behavior behavior(int index) {
        return ((BigCannonBlockEntity) presentBlockEntities.get(BlockPos.ZERO.relative(orientation, index))).cannonBehavior();
    }
}
