// Stand-in for Sable's SubLevelContainer: the sub-levels of one level; one container per server level.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public abstract class SubLevelContainer {
    private static final Map<ServerLevel, ServerSubLevelContainer> CONTAINERS = new WeakHashMap<>();

    /** The level's container, made on first use. */
    public static synchronized ServerSubLevelContainer getContainer(ServerLevel level) {
        return level == null ? null : CONTAINERS.computeIfAbsent(level, ServerSubLevelContainer::new);
    }

    public abstract Level getLevel();

    public abstract SubLevel getSubLevel(UUID uniqueId);

    public abstract void addObserver(SubLevelObserver observer);

    /** Takes the sub-level and its blocks out of the level and tells the observers. */
    public abstract void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason);
}
