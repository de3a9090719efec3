// Stand-in for Minecraft's ServerChunkCache: every chunk of this flat world is there.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;

public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Always true; Minecraft checks loading.
     */
    public boolean hasChunk(int x, int z) {
        return true;
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
