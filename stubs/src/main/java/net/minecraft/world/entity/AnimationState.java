// Stand-in for Minecraft's AnimationState: when an animation started.
package net.minecraft.world.entity;

public class AnimationState {
    private long startedAt = Long.MAX_VALUE;

    public void startIfStopped(int tick) {
        if (!isStarted()) startedAt = tick;
    }

    public void stop() {
        startedAt = Long.MAX_VALUE;
    }

    public boolean isStarted() {
        return startedAt != Long.MAX_VALUE;
    }
}
