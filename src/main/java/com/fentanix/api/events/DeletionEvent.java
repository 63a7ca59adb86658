/*
 * ObjectChangeEvent subtype for deletion that declares no members of its own.
 */
package com.fentanix.api.events;

public interface DeletionEvent extends ObjectChangeEvent {
}
