package com.cydeto.ambush;

/** Entry point notified after a successful cannon fire; forwards to the ship runtime adapter. */
public final class CbcCannonReloadBridge {
    /**
     * Takes the entity as Object and leaves all interpretation to the runtime adapter.
     */
    public static void onSuccessfulFire(Object cannonEntity) {
        SableShipRuntimeAdapter.noteCannonFired(cannonEntity);
    }

    private CbcCannonReloadBridge() {}
}
