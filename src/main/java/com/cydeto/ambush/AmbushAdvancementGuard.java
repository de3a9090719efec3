/*
 * Marks a stretch of work on the current thread during which advancements in the create,
 * aeronautics, simulated and windmaker namespaces should be suppressed. Opening a scope increments
 * a per-thread depth and closing it decrements, so scopes nest and belong in try-with-resources.
 */
package com.cydeto.ambush;

import net.minecraft.resources.ResourceLocation;

/** Scopes framework-owned ship commands away from player advancement criteria. */
public final class AmbushAdvancementGuard {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private AmbushAdvancementGuard() {}

    public static Scope suppressAutomatedShipAwards() {
        DEPTH.set(DEPTH.get() + 1);
        return new Scope();
    }

    public static boolean shouldSuppress(ResourceLocation advancementId) {
        if (advancementId == null || DEPTH.get() <= 0) return false;
        String namespace = advancementId.getNamespace();
        return "create".equals(namespace) || "aeronautics".equals(namespace)
                || "simulated".equals(namespace) || "windmaker".equals(namespace);
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;
        @Override public void close() {
            // close is idempotent, so a second call does not decrement again. The ThreadLocal
            // entry is removed when the depth reaches zero.
            if (closed) return;
            closed = true;
            int next = Math.max(0, DEPTH.get() - 1);
            if (next == 0) DEPTH.remove(); else DEPTH.set(next);
        }
    }
}
