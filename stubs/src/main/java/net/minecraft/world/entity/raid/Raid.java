// Stand-in for Minecraft's Raid: a village raid's waves, counted as the game counts them.
package net.minecraft.world.entity.raid;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Difficulty;

public class Raid {
    private final int id;
    private final BlockPos center;
    private final int raidOmenLevel;
    private int groupsSpawned;
    private boolean stopped;

    public Raid(int id, BlockPos center, int raidOmenLevel) {
        this.id = id;
        this.center = center;
        this.raidOmenLevel = raidOmenLevel;
    }

    public int getId() {
        return id;
    }

    public BlockPos getCenter() {
        return center;
    }

    public int getRaidOmenLevel() {
        return raidOmenLevel;
    }

    public int getGroupsSpawned() {
        return groupsSpawned;
    }

    public void setGroupsSpawned(int groupsSpawned) {
        this.groupsSpawned = groupsSpawned;
    }

    public int getNumGroups(Difficulty difficulty) {
        return switch (difficulty) {
            case EASY -> 3;
            case NORMAL -> 5;
            case HARD -> 7;
            default -> 0;
        };
    }

    public boolean isStopped() {
        return stopped;
    }

    public void stop() {
        stopped = true;
    }
}
