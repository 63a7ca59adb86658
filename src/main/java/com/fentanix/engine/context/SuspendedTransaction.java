package com.fentanix.engine.context;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.J2EEUtil;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Holds the distributed transaction of a call while it is suspended from the
 * thread, so that it can be resumed later, on the same or on another thread.
 */
public class SuspendedTransaction
{
    private ServerCallContext scc;

    /** The suspended transaction, or null when none is held. */
    private Transaction transaction = null;

    /**
     * @param scc the call whose thread the transaction is suspended from and resumed on
     */
    public SuspendedTransaction(ServerCallContext scc)
    {
        this.scc = scc;
    }

    /**
     * A copy of another holder's suspended transaction, for resuming it on the
     * thread of the given call.
     */
    public SuspendedTransaction(ServerCallContext scc, SuspendedTransaction source)
    {
        this.scc = scc;
        this.transaction = source.getSuspendedTransaction();
    }

    /**
     * @return the suspended transaction, or null when none is held
     */
    public Transaction getSuspendedTransaction()
    {
        return transaction;
    }

    /**
     * Suspends the transaction associated with the current thread and holds it.
     */
    public void suspendTransaction()
    {
        try
        {
            transaction = getTransactionManager().suspend();
        }
        catch (EngineRuntimeException ere)
        {
            throw ere;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_TRANSACTION_FAILURE, null);
        }
    }

    /**
     * Resumes the held transaction on the current thread.
     *
     * @return false when no transaction was held
     */
    public boolean resumeTransaction()
    {
        if (transaction == null)
        {
            return false;
        }
        try
        {
            getTransactionManager().resume(transaction);
            transaction = null;
            return true;
        }
        catch (EngineRuntimeException ere)
        {
            throw ere;
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_TRANSACTION_FAILURE, null);
        }
    }

    private TransactionManager getTransactionManager()
    {
        return J2EEUtil.getInstance().getTransactionManager(scc.getContext());
    }
}
