// Stand-in for Sable's SubLevel: a group of blocks in its own plot, placed in the world by a pose (no physics).
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.SubLevelAccess;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public abstract class SubLevel implements SubLevelAccess {
    private final UUID uniqueId;
    private final Pose3d logicalPose;
    private String name;
    private CompoundTag userDataTag;
    private boolean removed;

    protected SubLevel(UUID uniqueId, Pose3d logicalPose) {
        this.uniqueId = uniqueId;
        this.logicalPose = logicalPose;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    /** The live pose; change it to move the sub-level. */
    @Override
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The world-space box around the sub-level's blocks as its pose places them, or null when it has none. */
    public abstract BoundingBox3dc boundingBox();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Data other mods keep on the sub-level; null until set. */
    public CompoundTag getUserDataTag() {
        return userDataTag;
    }

    public void setUserDataTag(CompoundTag userDataTag) {
        this.userDataTag = userDataTag;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }
}
