/*
 * ObjectChangeEvent subtype for content moves that declares no members of its own.
 */
package com.fentanix.api.events;

public interface CmMoveContentEvent extends ObjectChangeEvent {
}
