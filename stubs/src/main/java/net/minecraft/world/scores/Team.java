// Stand-in for Minecraft's Team (no scoreboard teams exist on this server).
package net.minecraft.world.scores;

public abstract class Team {
}
