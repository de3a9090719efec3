/*
 * Lists five finalization states; the constants carry no fields or behavior.
 */
package com.cydeto.ambush;

enum EnvelopeFinalizationState {
    NOT_REQUIRED,
    PENDING_LINK,
    READY,
    UNOBSERVABLE,
    FAILED
}
