package com.fentanix.api.engine;

import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * Handler called before a change to an object is saved; it may change the object further.
 */
public interface ChangePreprocessor {

    /**
     * Returns true if the handler changed the object.
     */
    boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj);
}
