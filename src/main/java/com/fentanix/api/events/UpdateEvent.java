/*
 * Object change event that adds one accessor, get_OriginalObject, returning an IndependentObject.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentObject;

public interface UpdateEvent extends ObjectChangeEvent {

    IndependentObject get_OriginalObject();
}
