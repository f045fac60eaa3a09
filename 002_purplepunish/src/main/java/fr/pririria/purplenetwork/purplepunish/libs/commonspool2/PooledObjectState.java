/*
 * Ten states a pooled object can hold, covering idle, allocation, eviction, validation,
 * invalidation, abandonment and return.
 */
package fr.pririria.purplenetwork.purplepunish.libs.commonspool2;

public enum PooledObjectState {
    IDLE,
    ALLOCATED,
    EVICTION,
    EVICTION_RETURN_TO_HEAD,
    VALIDATION,
    VALIDATION_PREALLOCATED,
    VALIDATION_RETURN_TO_HEAD,
    INVALID,
    ABANDONED,
    RETURNING
}
