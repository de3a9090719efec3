// Stand-in for Minecraft's Structure: a kind of generated structure, known here by its id only.
package net.minecraft.world.level.levelgen.structure;

public class Structure {
}
