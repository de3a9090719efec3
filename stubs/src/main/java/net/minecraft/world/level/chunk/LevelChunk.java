// Stand-in for Minecraft's LevelChunk: a chunk of the flat world, with how long players have been near it.
package net.minecraft.world.level.chunk;

public class LevelChunk {
    private long inhabitedTime;

    public long getInhabitedTime() {
        return inhabitedTime;
    }

    public void incrementInhabitedTime(long amount) {
        inhabitedTime += amount;
    }
}
