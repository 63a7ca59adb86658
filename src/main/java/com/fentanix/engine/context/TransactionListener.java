package com.fentanix.engine.context;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Runs an action when the transaction of the current call completes: the commit
 * action after a commit, the rollback action after a rollback. A listener may
 * be registered under a name, so that code reached several times in one call
 * registers it only once (see isRegistered).
 */
public class TransactionListener implements Synchronization
{
    private static final Logger logger = Logger.getLogger(TransactionListener.class, SubSystem.Engine);

    private PrivilegedExceptionAction commitAction;
    private PrivilegedExceptionAction rollbackAction;
    /** The call that registered the listener; the container may complete the transaction after it ended. */
    private ServerCallContext callContext = CallState.getCallContext();

    private TransactionListener(PrivilegedExceptionAction commitAction, PrivilegedExceptionAction rollbackAction)
    {
        this.commitAction = commitAction;
        this.rollbackAction = rollbackAction;
    }

    /**
     * Registers actions with the transaction of the current call.
     *
     * @param name the name to record the registration under, or null
     * @param commitAction run after the transaction commits, or null
     * @param rollbackAction run after the transaction rolls back, or null
     */
    public static void register(String name, PrivilegedExceptionAction commitAction, PrivilegedExceptionAction rollbackAction)
    {
        ServerCallContext scc = CallState.getCallContext();
        if (scc == null)
        {
            throw new EngineRuntimeException(ExceptionCode.TRANSPORT_CALL_CONTEXT_NOT_SETUP, null);
        }

        scc.registerTransactionListener(new TransactionListener(commitAction, rollbackAction));

        if (name != null)
        {
            scc.getExecutionValues().registerTransactionListenerName(name);
        }
    }

    /**
     * @return whether a listener was registered under the name in the current call
     */
    public static boolean isRegistered(String name)
    {
        ServerCallContext scc = CallState.getCallContext();
        if (scc == null || name == null)
        {
            return false;
        }
        return scc.getExecutionValues().isTransactionListenerNameRegistered(name);
    }

    public void beforeCompletion()
    {
    }

    /**
     * Runs the action for the outcome, in the registering call's context when the thread has
     * none. A failing action is logged; the transaction has completed and is not affected by it.
     */
    public void afterCompletion(int status)
    {
        PrivilegedExceptionAction action = (status == Status.STATUS_COMMITTED) ? commitAction : rollbackAction;
        if (action == null)
        {
            return;
        }
        try
        {
            if (CallState.getCallContext() == null)
                CallState.doAs(callContext, action, false);
            else
                action.run();
        }
        catch (Throwable t)
        {
            logger.error("Transaction " + ((status == Status.STATUS_COMMITTED) ? "commit" : "rollback")
                    + " action " + action.getClass().getName() + " failed", t);
        }
    }
}
