// Stand-in for Minecraft's Biome, known here by its id only.
package net.minecraft.world.level.biome;

public class Biome {
}
