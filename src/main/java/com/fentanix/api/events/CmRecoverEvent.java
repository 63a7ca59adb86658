/*
 * ObjectChangeEvent subtype for recovery that declares no members of its own.
 */
package com.fentanix.api.events;

public interface CmRecoverEvent extends ObjectChangeEvent {
}
