package com.fentanix.engine.replication.provider;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

/**
 * Thrown by a replication provider when the external repository itself fails, as opposed to one
 * work item. The suspend scope tells which replication directions are put into error recovery
 * until a later call succeeds: 1 outbound, 2 inbound, 3 both.
 */
public class RepositoryErrorException extends EngineRuntimeException
{
    private static final long serialVersionUID = 1L;

    private final int suspendScope;

    public RepositoryErrorException(int suspendScope, ExceptionCode code)
    {
        super(code);
        this.suspendScope = suspendScope;
    }

    public RepositoryErrorException(int suspendScope, ExceptionCode code, Object[] args)
    {
        super(code, args);
        this.suspendScope = suspendScope;
    }

    public RepositoryErrorException(int suspendScope, Throwable cause, ExceptionCode code, Object[] args)
    {
        super(cause, code, args);
        this.suspendScope = suspendScope;
    }

    /**
     * @return 1 outbound, 2 inbound, 3 both
     */
    public int getSuspendScope()
    {
        return suspendScope;
    }
}
