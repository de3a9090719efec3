// Stand-in for Minecraft's StatsCounter: counted statistics.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatsCounter {
    private final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void increment(Stat<?> stat, int amount) {
        // Minecraft caps the new count at Integer.MAX_VALUE, but this plain sum can wrap to a
        // negative value.
        values.merge(stat, amount, Integer::sum);
    }
}
