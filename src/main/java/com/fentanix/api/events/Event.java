/*
 * Base of the event types: a persistable object that reports its initiating user.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface Event extends IndependentlyPersistableObject {

    String get_InitiatingUser();
}
