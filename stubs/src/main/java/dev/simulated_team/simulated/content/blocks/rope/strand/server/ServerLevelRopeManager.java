// Stand-in for Simulated's ServerLevelRopeManager: the strands of a level; removing one frees both of its holders.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.world.level.Level;

public class ServerLevelRopeManager {
    private static final Map<Level, ServerLevelRopeManager> MANAGERS = new WeakHashMap<>();
    private final Map<UUID, ServerRopeStrand> strands = new LinkedHashMap<>();

    public static synchronized ServerLevelRopeManager getOrCreate(Level level) {
        return MANAGERS.computeIfAbsent(level, l -> new ServerLevelRopeManager());
    }

    public void addStrand(ServerRopeStrand strand) {
        strands.put(strand.getUUID(), strand);
    }

    public Collection<ServerRopeStrand> getAllStrands() {
        return strands.values();
    }

    public void removeStrand(UUID id) {
        ServerRopeStrand strand = strands.remove(id);
        if (strand != null) for (RopeAttachment end : strand.getAttachments()) end.holder().release(strand);
    }
}
