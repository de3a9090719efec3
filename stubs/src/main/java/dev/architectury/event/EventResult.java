// Stand-in for Architectury's EventResult: pass (go on to the next listener) or interrupt.
package dev.architectury.event;

public final class EventResult {
    private static final EventResult PASS = new EventResult(false);
    private static final EventResult INTERRUPT = new EventResult(true);
    private final boolean interrupt;

    private EventResult(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public static EventResult pass() {
        return PASS;
    }

    public static EventResult interruptDefault() {
        return INTERRUPT;
    }

    public boolean interruptsFurtherEvaluation() {
        return interrupt;
    }
}
