// Stand-in for Minecraft's ServerChunkCache: every chunk of this flat world is there.
package net.minecraft.server.level;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int x, int z) {
        return true;
    }

    public ServerLevel getLevel() {
        return level;
    }
}
