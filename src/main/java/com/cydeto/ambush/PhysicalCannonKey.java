package com.cydeto.ambush;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Identifies a cannon mount by its sub-level and mount-local position. */
record PhysicalCannonKey(UUID subLevelId, BlockPos mountLocal) {
	PhysicalCannonKey {
		if (subLevelId == null) {
			throw new IllegalArgumentException("subLevelId cannot be null");
		}
		if (mountLocal == null) {
			throw new IllegalArgumentException("mountLocal cannot be null");
		}
		// Stored immutable so a mutable position passed in cannot later change this key's equality
		// or hash.
		mountLocal = mountLocal.immutable();
	}
}
