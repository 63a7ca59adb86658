/*
 * Marker subtype of ObjectChangeEvent with no members beyond those it inherits.
 */
package com.fentanix.api.events;

public interface PromoteVersionEvent extends ObjectChangeEvent {
}
