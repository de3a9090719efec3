package com.cydeto.ambush;

/**
 * Tracks one cannon's fire/reload cycle as pure logic.
 *
 * <p>After a fire command the cannon stays unavailable until a spent state has been
 * observed and then a following loaded state, in addition to the per-fire cooldown.
 */
final class CannonCycleState {
    /** Last server tick at which this state successfully issued a fire signal. */
    long lastFireTick = Long.MIN_VALUE;
    /** Last server tick for which this flow requested, but did not necessarily receive, fire gate open. */
    long lastFireRequestTick = Long.MIN_VALUE;
    /** Earliest server tick after which another cannon fire signal may be sent. */
    long nextAllowedFireTick = Long.MIN_VALUE;

    /** True between issuing fire and observing the spend, then a newer load. */
    boolean awaitingSpentState;
    /** Latched once the current {@link #awaitingSpentState} sequence observes the spend. */
    boolean spentObserved;
    /** Loading fingerprint present when this state issued its last fire command. */
    int firedLoadFingerprint;
    /** Most recent loading fingerprint observed by this state. */
    int lastObservedLoadFingerprint;
    /** Server tick at which this state saw the spent state, if ever. */
    long spentObservedAt = Long.MIN_VALUE;
    /** Server tick at which this state saw the next load after a spend, if ever. */
    long lastReloadObservedAt = Long.MIN_VALUE;

    /** Records a fire request before its output gate is set. */
    void requestedFire(long gameTick) { lastFireRequestTick = gameTick; }

    /** Whether this state may issue another fire request at {@code gameTick}. */
    boolean mayFire(long gameTick) {
        // Firing needs three things: the spend/reload cycle is complete, at most one fire per
        // tick, and the cooldown has passed. The Long.MIN_VALUE initial values let the first fire
        // through at any tick.
        return !awaitingSpentState
                && gameTick != lastFireTick
                && gameTick >= nextAllowedFireTick;
    }

    /** Remaining flow cooldown in ticks, or zero once another fire may be requested. */
    long cooldownRemaining(long gameTick) {
        // Guarding the unset value avoids overflow in the subtraction, since MIN_VALUE minus a
        // positive tick would wrap.
        return nextAllowedFireTick == Long.MIN_VALUE ? 0L : Math.max(0L, nextAllowedFireTick - gameTick);
    }

    /** Records one successfully issued fire command and starts waiting for the reload cycle. */
    void fired(long gameTick, int presentLoad, long cooldownTicks) {
        lastFireTick = gameTick;
        lastFireRequestTick = gameTick;
        // The cooldown is at least one tick. For example, cooldownTicks 0 at tick 100 allows the
        // next fire at 101.
        nextAllowedFireTick = gameTick + Math.max(1L, cooldownTicks);
        awaitingSpentState = true;
        spentObserved = false;
        firedLoadFingerprint = presentLoad;
        lastObservedLoadFingerprint = presentLoad;
        spentObservedAt = Long.MIN_VALUE;
    }

    /** Latches the spent state while waiting after a fire; ignored otherwise. */
    void observeSpent(long gameTick) {
        // A spend seen before any fire is ignored, so it cannot pre-satisfy the next cycle.
        if (!awaitingSpentState) return;
        spentObserved = true;
        spentObservedAt = gameTick;
    }

    /** Records the load fingerprint and ends the wait once a spent state has been latched. */
    void observeLoaded(long gameTick, int presentLoad) {
        // The fingerprint is updated on every observation. A load seen before the spend does not
        // end the wait; only a load after the latched spend does.
        lastObservedLoadFingerprint = presentLoad;
        if (!awaitingSpentState || !spentObserved) return;
        awaitingSpentState = false;
        spentObserved = false;
        lastReloadObservedAt = gameTick;
    }
}
