/*
 * Lifecycle stages of a ship record, stored by name in the journal; unknown stored names load as
 * QUEUED.
 */
package com.cydeto.ambush;

enum ShipPhase {
    QUEUED,
    FINDING_SITE,
    STAGING,
    ASSEMBLING,
    FINALIZING,
    OPERATIONAL,
    CLEANING,
    FAILED
}
