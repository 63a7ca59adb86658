/*
 * Another empty ObjectChangeEvent subtype, told apart from the others only by type.
 */
package com.fentanix.api.events;

public interface UnfileEvent extends ObjectChangeEvent {
}
