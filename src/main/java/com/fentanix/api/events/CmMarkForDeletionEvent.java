/*
 * ObjectChangeEvent subtype for marking for deletion, with no members of its own.
 */
package com.fentanix.api.events;

public interface CmMarkForDeletionEvent extends ObjectChangeEvent {
}
