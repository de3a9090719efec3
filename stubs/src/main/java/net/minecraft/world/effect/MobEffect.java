// Stand-in for Minecraft's MobEffect.
package net.minecraft.world.effect;

public class MobEffect {
    private final boolean instant;

    public MobEffect(boolean instant) {
        this.instant = instant;
    }

    public boolean isInstantenous() {
        return instant;
    }
}
