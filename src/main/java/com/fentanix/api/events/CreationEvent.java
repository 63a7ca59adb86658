/*
 * ObjectChangeEvent subtype for creation that declares no members of its own.
 */
package com.fentanix.api.events;

public interface CreationEvent extends ObjectChangeEvent {
}
