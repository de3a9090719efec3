// Stand-in for Minecraft's FogType: the fluid the camera is in, which picks the fog.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
