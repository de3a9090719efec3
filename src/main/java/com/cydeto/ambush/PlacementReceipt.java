/*
 * Tracks which blocks a placement changed, as packed BlockPos longs in insertion order, together
 * with its origin, size and rotation, and round-trips it through NBT with save and load. consume
 * drops the block list but keeps its count, and the consumed flag records that this happened.
 */
package com.cydeto.ambush;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;

/** Record of the blocks changed by a placement, persisted to NBT. */
final class PlacementReceipt {
	final BlockPos origin;
	final Vec3i size;
	final int rotationDegrees;
	/**
	 * Holds BlockPos.asLong values; duplicates collapse, and insertion order is preserved for
	 * saving.
	 */
	final Set<Long> changedBlocks = new LinkedHashSet<>();
	/**
	 * Can exceed the set size after consume, which empties the set but keeps the count.
	 */
	int changedBlockCount;
	boolean consumed;

	PlacementReceipt(BlockPos origin, Vec3i size, int rotationDegrees) {
		this.origin = origin.immutable();
		this.size = size;
		this.rotationDegrees = rotationDegrees;
	}

	CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("origin", origin.asLong());
		tag.putInt("size_x", size.getX());
		tag.putInt("size_y", size.getY());
		tag.putInt("size_z", size.getZ());
		tag.putInt("rotation_degrees", rotationDegrees);
		tag.putLongArray("changed_blocks", changedBlocks.stream().mapToLong(Long::longValue).toArray());
		// Saves the larger of the two counts, so a count is never lower than the blocks actually
		// listed.
		tag.putInt("changed_block_count", Math.max(changedBlockCount, changedBlocks.size()));
		tag.putBoolean("consumed", consumed);
		return tag;
	}

	static PlacementReceipt load(CompoundTag tag) {
		PlacementReceipt receipt = new PlacementReceipt(
			BlockPos.of(tag.getLong("origin")),
			new Vec3i(tag.getInt("size_x"), tag.getInt("size_y"), tag.getInt("size_z")),
			tag.getInt("rotation_degrees"));
		for (long packed : tag.getLongArray("changed_blocks")) {
			receipt.changedBlocks.add(packed);
		}
		receipt.changedBlockCount = tag.contains("changed_block_count")
			? tag.getInt("changed_block_count") : receipt.changedBlocks.size();
		receipt.consumed = tag.getBoolean("consumed");
		return receipt;
	}

	void consume() {
		// Captures the size before clearing, so for example 40 tracked blocks leave a count of 40
		// and an empty set.
		changedBlockCount = Math.max(changedBlockCount, changedBlocks.size());
		changedBlocks.clear();
		consumed = true;
	}
}
