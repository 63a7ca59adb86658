/*
 * ObjectChangeEvent subtype for check-ins that declares no members of its own.
 */
package com.fentanix.api.events;

public interface CheckinEvent extends ObjectChangeEvent {
}
