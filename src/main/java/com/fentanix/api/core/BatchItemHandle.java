package com.fentanix.api.core;

import com.fentanix.api.exception.EngineRuntimeException;

/**
 * One object added to an updating batch; after the batch ran it tells whether saving that object
 * failed.
 */
public class BatchItemHandle {

    private final IndependentlyPersistableObject object;

    private EngineRuntimeException exception;

    BatchItemHandle(IndependentlyPersistableObject object) {
        this.object = object;
    }

    IndependentlyPersistableObject getObject() {
        return object;
    }

    void setException(EngineRuntimeException exception) {
        this.exception = exception;
    }

    public boolean hasException() {
        return exception != null;
    }

    /**
     * Returns the exception that saving the object raised, or null.
     */
    public EngineRuntimeException getException() {
        return exception;
    }
}
