package com.fentanix.engine.replication.provider;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Returned by a provider's pushWork as the result of a work item that can never be replicated.
 * The journal entry is then set aside instead of being retried.
 */
public class ReplicaPoisonException extends EngineRuntimeException
{
    private static final long serialVersionUID = 1L;

    public ReplicaPoisonException(ExceptionCode code)
    {
        super(code);
    }
}
