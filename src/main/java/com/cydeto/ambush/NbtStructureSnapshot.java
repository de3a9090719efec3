/*
 * Holds a structure template's id, bounding size and block states in a read-only map keyed by
 * position local to the template. The constructor copies the given map with immutable keys, so
 * later changes to a caller's mutable BlockPos cannot alter lookups. The queries answer bounds,
 * air tests and block counts from that copy.
 */
package com.cydeto.ambush;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable copy of a structure template's size and block states, keyed by local position. */
final class NbtStructureSnapshot {
    private final ResourceLocation templateId;
    private final int sizeX, sizeY, sizeZ;
    private final Map<BlockPos, BlockState> blocks;

    NbtStructureSnapshot(ResourceLocation templateId, int sizeX, int sizeY, int sizeZ,
                         Map<BlockPos, BlockState> blocks) {
        this.templateId = templateId;
        this.sizeX = sizeX; this.sizeY = sizeY; this.sizeZ = sizeZ;
        Map<BlockPos, BlockState> copy = new LinkedHashMap<>();
        // immutable() turns any mutable position into a fixed copy before it becomes a hash key.
        for (var entry : blocks.entrySet()) copy.put(entry.getKey().immutable(), entry.getValue());
        this.blocks = Collections.unmodifiableMap(copy);
    }

    ResourceLocation templateId() { return templateId; }
    int sizeX() { return sizeX; }
    int sizeY() { return sizeY; }
    int sizeZ() { return sizeZ; }

    /**
     * Checks only the 0..size-1 box on each axis, not whether a state is stored there; null is
     * outside.
     */
    boolean contains(BlockPos localPos) {
        return localPos != null && localPos.getX() >= 0 && localPos.getX() < sizeX
            && localPos.getY() >= 0 && localPos.getY() < sizeY
            && localPos.getZ() >= 0 && localPos.getZ() < sizeZ;
    }

    BlockState state(BlockPos localPos) { return blocks.get(localPos); }

    /**
     * A position with no stored state counts as air.
     */
    boolean isAir(BlockPos localPos) {
        BlockState state = state(localPos);
        return state == null || state.isAir();
    }

    /**
     * Matches each state's block by its registry key; a null id counts nothing.
     */
    long countMatchingBlock(ResourceLocation blockId) {
        if (blockId == null) return 0L;
        return blocks.values().stream()
            .filter(state -> blockId.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock())))
            .count();
    }

    /**
     * Returns the unmodifiable map, so callers cannot change the snapshot.
     */
    Map<BlockPos, BlockState> blocks() { return blocks; }
}
