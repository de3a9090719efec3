// Stand-in for Minecraft's StructureTemplate: a structure file's size, palette and blocks, placed into a level.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructureTemplate {
    private final List<StructureBlockInfo> blocks = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    public Vec3i getSize() {
        return size;
    }

    public List<StructureBlockInfo> blocks() {
        return blocks;
    }

    public void load(HolderGetter<Block> blockGetter, CompoundTag tag) {
        blocks.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        // Only the single palette list and blocks are read, not palettes or entities, which
        // Minecraft also loads.
        ListTag paletteTag = tag.getList("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(NbtUtils.readBlockState(blockGetter, paletteTag.getCompound(i)));
        ListTag blockList = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blockList.size(); i++) {
            CompoundTag block = blockList.getCompound(i);
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            CompoundTag nbt = block.contains("nbt") ? block.getCompound("nbt") : null;
            blocks.add(new StructureBlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), palette.get(block.getInt("state")), nbt));
        }
    }

    /** The box the template fills when placed at the given corner. */
    public BoundingBox getBoundingBox(StructurePlaceSettings settings, BlockPos corner) {
        // Only rotation about the corner applies here; Minecraft also applies the mirror and
        // rotation pivot.
        BlockPos far = settings.getRotation().rotate(new BlockPos(size.getX() - 1, size.getY() - 1, size.getZ() - 1));
        return BoundingBox.fromCorners(corner, corner.offset(far));
    }

    /** The blocks of one kind, at their world positions for a placement at the given corner. */
    public List<StructureBlockInfo> filterBlocks(BlockPos corner, StructurePlaceSettings settings, Block block) {
        List<StructureBlockInfo> found = new ArrayList<>();
        for (StructureBlockInfo info : blocks)
            if (info.state().is(block)) found.add(new StructureBlockInfo(corner.offset(settings.getRotation().rotate(info.pos())), info.state(), info.nbt()));
        return found;
    }

    public boolean placeInWorld(Level level, BlockPos corner, BlockPos pivot, StructurePlaceSettings settings, net.minecraft.util.RandomSource random, int flags) {
        // States are set as stored, unrotated, and nbt is not applied; Minecraft rotates each
        // state and loads block entity data.
        for (StructureBlockInfo info : blocks) level.setBlock(corner.offset(settings.getRotation().rotate(info.pos())), info.state(), flags);
        return !blocks.isEmpty();
    }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
