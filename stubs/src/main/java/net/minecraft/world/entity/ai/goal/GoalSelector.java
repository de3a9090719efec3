// Stand-in for Minecraft's GoalSelector: runs the usable goals by priority, one per flag.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
    }

    public void removeGoal(Goal goal) {
        goals.removeIf(wrapped -> {
            if (wrapped.getGoal() != goal) return false;
            if (wrapped.isRunning()) goal.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() {
        // This stub returns a copy, so changes to the set do not reach the selector; Minecraft
        // returns its live set.
        return goals.stream().collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }

    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning() && !wrapped.getGoal().canContinueToUse()) {
                wrapped.getGoal().stop();
                wrapped.setRunning(false);
            }
        }
        for (WrappedGoal wrapped : List.copyOf(goals)) {
            if (wrapped.isRunning() || !blocksFree(wrapped) || !wrapped.getGoal().canUse()) continue;
            for (WrappedGoal other : goals) {
                if (other.isRunning() && other.getPriority() > wrapped.getPriority() && overlaps(other, wrapped)) {
                    other.getGoal().stop();
                    other.setRunning(false);
                }
            }
            wrapped.setRunning(true);
            wrapped.getGoal().start();
        }
        // This stub ticks every running goal on each call and ignores requiresUpdateEveryTick;
        // Minecraft's selector ticks running goals that do not need every-tick updates only on
        // alternate ticks and supports disabled flags.
        for (WrappedGoal wrapped : List.copyOf(goals)) if (wrapped.isRunning()) wrapped.getGoal().tick();
    }

    private boolean blocksFree(WrappedGoal candidate) {
        for (WrappedGoal other : goals)
            if (other != candidate && other.isRunning() && overlaps(other, candidate)
                    && (other.getPriority() <= candidate.getPriority() || !other.getGoal().isInterruptable())) return false;
        return true;
    }

    private static boolean overlaps(WrappedGoal a, WrappedGoal b) {
        if (a.getGoal().getFlags().isEmpty() && b.getGoal().getFlags().isEmpty()) return false;
        for (Goal.Flag flag : a.getGoal().getFlags()) if (b.getGoal().getFlags().contains(flag)) return true;
        return false;
    }
}
