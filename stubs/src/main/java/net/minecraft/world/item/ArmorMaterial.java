// Stand-in for Minecraft's ArmorMaterial: only its name is kept here.
package net.minecraft.world.item;

public record ArmorMaterial(String name) {
}
