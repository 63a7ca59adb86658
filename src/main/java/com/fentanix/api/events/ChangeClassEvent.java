/*
 * ObjectChangeEvent subtype for class changes that declares no members of its own.
 */
package com.fentanix.api.events;

public interface ChangeClassEvent extends ObjectChangeEvent {
}
