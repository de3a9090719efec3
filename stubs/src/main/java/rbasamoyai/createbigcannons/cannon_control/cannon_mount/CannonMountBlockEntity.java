// Stand-in for Create Big Cannons' CannonMountBlockEntity: assembles the row of cannon blocks above it into a mounted
// cannon (an entity holding the loads), and holds its pitch.
package rbasamoyai.createbigcannons.cannon_control.cannon_mount;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import rbasamoyai.createbigcannons.CreateBigCannons;
import rbasamoyai.createbigcannons.cannon_control.contraption.MountedBigCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlockEntity;

public class CannonMountBlockEntity extends BlockEntity {
    private PitchOrientedContraptionEntity contraption;
    private float pitch;

    public CannonMountBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public PitchOrientedContraptionEntity getContraption() {
        return contraption == null || contraption.isRemoved() ? null : contraption;
    }

    /** Turns the cannon blocks from the one above the mount along its row (the first side with another) into a cannon. */
    public boolean assemble() {
        if (!(getLevel() instanceof ServerLevel level) || getContraption() != null) return false;
        BlockPos start = getBlockPos().above();
        if (!(level.getBlockState(start).getBlock() instanceof BigCannonBlock)) return false;
        Direction facing = Direction.NORTH;
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST})
            if (level.getBlockState(start.relative(side)).getBlock() instanceof BigCannonBlock) {
                facing = side;
                break;
            }
        MountedBigCannonContraption cannon = new MountedBigCannonContraption(facing);
        for (int i = 0; i < 16 && level.getBlockState(start.relative(facing, i)).getBlock() instanceof BigCannonBlock; i++) {
            BlockPos local = BlockPos.ZERO.relative(facing, i);
            cannon.presentBlockEntities.put(local, new BigCannonBlockEntity(local, level.getBlockState(start.relative(facing, i))));
            level.removeBlock(start.relative(facing, i), false);
        }
        PitchOrientedContraptionEntity entity = CreateBigCannons.CANNON_CONTRAPTION.get().create(level);
        entity.setContraption(cannon, this, start);
        if (!level.addFreshEntity(entity)) return false;
        contraption = entity;
        return true;
    }

    public void setPitch(float degrees) {
        pitch = Math.max(-30.0F, Math.min(60.0F, degrees));
    }

    /**
     * In this stub partialTicks is ignored and the stored pitch is returned as set, with no
     * blending between the previous and current tick as Create Big Cannons' mount does when
     * rendering.
     */
    public float getPitchOffset(float partialTicks) {
        return pitch;
    }

    public float getYawOffset(float partialTicks) {
        if (contraption == null) return 0.0F;
        Direction facing = contraption.getInitialOrientation();
        return (float) Math.toDegrees(Math.atan2(facing.getStepX(), -facing.getStepZ()));
    }
}
