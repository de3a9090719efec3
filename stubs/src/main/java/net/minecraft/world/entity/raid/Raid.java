// Stand-in for Minecraft's Raid: a village raid's waves of pillagers, counted as the game counts them; the next wave
// comes when the last one is dead, and the raid stops after its last wave.
package net.minecraft.world.entity.raid;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;

public class Raid {
    private final int id;
    private final BlockPos center;
    private final int raidOmenLevel;
    private int groupsSpawned;
    private boolean stopped;
    private final List<Raider> raiders = new ArrayList<>();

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

    /** When no raider of the wave is alive: the next wave's pillagers join 16 blocks around the centre, or the raid stops. */
    public void tick(ServerLevel level) {
        if (stopped) return;
        raiders.removeIf(raider -> !raider.isAlive());
        if (!raiders.isEmpty()) return;
        if (groupsSpawned >= getNumGroups(level.getDifficulty())) {
            stop();
            return;
        }
        groupsSpawned++;
        // Always two pillagers a wave, unlike Minecraft's mixed raiders that grow with each wave.
        for (int index = 0; index < 2; index++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            int x = center.getX() + (int) Math.round(Math.cos(angle) * 16.0), z = center.getZ() + (int) Math.round(Math.sin(angle) * 16.0);
            Pillager pillager = EntityType.PILLAGER.create(level);
            pillager.moveTo(x + 0.5, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5);
            pillager.setCurrentRaid(this);
            pillager.setWave(groupsSpawned);
            if (level.addFreshEntity(pillager)) raiders.add(pillager);
        }
    }
}
