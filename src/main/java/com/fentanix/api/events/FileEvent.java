/*
 * Marker subtype of ObjectChangeEvent that adds no members of its own.
 */
package com.fentanix.api.events;

public interface FileEvent extends ObjectChangeEvent {
}
