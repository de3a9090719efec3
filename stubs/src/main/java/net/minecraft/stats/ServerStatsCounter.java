// Stand-in for Minecraft's ServerStatsCounter.
package net.minecraft.stats;

public class ServerStatsCounter extends StatsCounter {
}
