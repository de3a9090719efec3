/*
 * Tracks the ids and block values one airship owns and turns them into a CompoundTag and back.
 * save writes each UUID set as a list of four-int arrays and each block set as a long array, and
 * load reads the same keys, so a renamed or added key must change in both. The LinkedHashSet
 * fields keep insertion order through a save and load.
 */
package com.cydeto.ambush;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Resources owned by one airship, persisted to and from NBT. */
final class OwnedShipResources {
    /**
     * Public mutable sets that callers fill directly; save and load only copy them.
     */
    final Set<UUID> childSubLevelIds = new LinkedHashSet<>();
    final Set<UUID> ownedEntityIds = new LinkedHashSet<>();
    /**
     * Block entries are stored as raw long values and written as long arrays.
     */
    final Set<Long> baselineBlocks = new LinkedHashSet<>();
    final Set<Long> destroyedBlocks = new LinkedHashSet<>();
    /**
     * Optional; it is written only when non-null and comes back null when absent.
     */
    BlockPos baselinePlotOrigin;
    final Set<UUID> foreignSubLevelIds = new LinkedHashSet<>();
    boolean ticketHeld;

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("child_sublevels", uuidList(childSubLevelIds));
        tag.put("owned_entities", uuidList(ownedEntityIds));
        tag.put("foreign_sublevels", uuidList(foreignSubLevelIds));
        tag.putLongArray("baseline_blocks", baselineBlocks.stream().mapToLong(Long::longValue).toArray());
        tag.putLongArray("destroyed_blocks", destroyedBlocks.stream().mapToLong(Long::longValue).toArray());
        // When the origin is null the key is left out, and load then keeps the field null.
        if (baselinePlotOrigin != null) tag.putLong("baseline_plot_origin", baselinePlotOrigin.asLong());
        tag.putBoolean("ticket_held", ticketHeld);
        return tag;
    }

    static OwnedShipResources load(CompoundTag tag) {
        OwnedShipResources resources = new OwnedShipResources();
        // getList returns an empty list for a missing key or another element type, so such tags
        // load with empty sets.
        readUuids(tag.getList("child_sublevels", Tag.TAG_INT_ARRAY), resources.childSubLevelIds);
        readUuids(tag.getList("owned_entities", Tag.TAG_INT_ARRAY), resources.ownedEntityIds);
        readUuids(tag.getList("foreign_sublevels", Tag.TAG_INT_ARRAY), resources.foreignSubLevelIds);
        for (long value : tag.getLongArray("baseline_blocks")) resources.baselineBlocks.add(value);
        for (long value : tag.getLongArray("destroyed_blocks")) resources.destroyedBlocks.add(value);
        // The type check leaves the origin null when the key is missing or not a long.
        if (tag.contains("baseline_plot_origin", Tag.TAG_LONG))
            resources.baselinePlotOrigin = BlockPos.of(tag.getLong("baseline_plot_origin"));
        // A missing flag reads as false.
        resources.ticketHeld = tag.getBoolean("ticket_held");
        return resources;
    }

    private static void readUuids(ListTag list, Set<UUID> out) {
        for (Tag raw : list) {
            int[] value = ((IntArrayTag) raw).getAsIntArray();
            // Arrays whose length is not four are skipped instead of failing the whole load.
            if (value.length == 4) out.add(UUIDUtil.uuidFromIntArray(value));
        }
    }

    private static ListTag uuidList(Collection<UUID> values) {
        ListTag list = new ListTag();
        for (UUID value : values) list.add(new IntArrayTag(UUIDUtil.uuidToIntArray(value)));
        return list;
    }
}
