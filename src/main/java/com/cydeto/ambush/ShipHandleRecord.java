/*
 * Holds the ship's sub-level id and acquire time with NBT round-tripping; a null id writes no key
 * and loads back as null, a missing time loads as 0.
 */
package com.cydeto.ambush;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class ShipHandleRecord {
    UUID subLevelId;
    long acquiredAt;

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (subLevelId != null) tag.putUUID("sublevel_id", subLevelId);
        tag.putLong("acquired_at", acquiredAt);
        return tag;
    }

    static ShipHandleRecord load(CompoundTag tag) {
        ShipHandleRecord handle = new ShipHandleRecord();
        if (tag.hasUUID("sublevel_id")) handle.subLevelId = tag.getUUID("sublevel_id");
        handle.acquiredAt = tag.getLong("acquired_at");
        return handle;
    }
}
