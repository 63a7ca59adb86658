package com.fentanix.engine.context;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.J2EEServerUtil;
import com.fentanix.engine.util.J2EEServerUtilJB;
import com.fentanix.engine.util.Logger;

import javax.transaction.NotSupportedException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

/**
 * Wraps a container UserTransaction and keeps the ServerCallContext and its iigt/iiuit params in
 * step with begin, commit and rollback.
 */
public class CEMPUserTransaction implements UserTransaction {
    protected static final Logger logger = Logger.getLogger(CEMPUserTransaction.class, SubSystem.Engine);

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean isJBoss = J2EEServerUtil.getInstance() instanceof J2EEServerUtilJB;

    // Forced rollback defaults to on for JBoss and can be overridden by configuration.
    private static final boolean forceRollback = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.context.ForceRollback", isJBoss);

    protected ServerCallContext scc;
    private UserTransaction delegate;
    /**
     * Boxed so that an absent (null) param can be saved by begin and put back unchanged by
     * restoreTranValues.
     */
    private Boolean isInGlobalTran;
    private Boolean isInUserInitiatedTran;
    /**
     * Set only after the delegate's begin succeeds. Commit and rollback clear it even when they
     * fail.
     */
    private boolean hasActiveTransaction = false;

    protected CEMPUserTransaction(UserTransaction delegateVal, ServerCallContext sccVal) {
        this.delegate = delegateVal;
        this.scc = sccVal;
    }

    /**
     * Begin a transaction. The <code>ServerCallContext</code> is closed, the current
     * transaction flags are saved so that commit/rollback can restore them, and a new
     * transaction is started and flagged as a global, not user initiated, transaction.
     *
     * @throws NotSupportedException
     * @throws SystemException
     */
    public void begin() throws NotSupportedException, SystemException {
        // Close the ServerCallContext.
        scc.close();
        // Grab the current value of iigt and iiuit so they can be restored by commit/rollback.
        isInGlobalTran = (Boolean) scc.getClientCallContext().getParam("iigt");
        isInUserInitiatedTran = (Boolean) scc.getClientCallContext().getParam("iiuit");
        // If the delegate's begin throws, the context is already closed, but the params are
        // unchanged and hasActiveTransaction stays false.
        delegate.begin();
        this.hasActiveTransaction = true;
        // Set the iigt param to true to indicate a global transaction.
        scc.getClientCallContext().putParam("iigt", Boolean.TRUE);
        // Set the iiuit param to false to indicate this is not a user initiated transaction.
        scc.getClientCallContext().putParam("iiuit", Boolean.FALSE);
    }

    /**
     * Commit a transaction. The Server Call Context is closed and the transaction
     * flags saved by begin are restored. Any exception caught is remembered and
     * thrown at the very end of the method.
     */
    public void commit() {
        EngineRuntimeException exceptionToThrow = null;
        // -1 matches no Status constant. It reaches the error message when getStatus itself
        // failed.
        int status = -1;
        try {
            // This may throw a system exception
            status = delegate.getStatus();

            // This branch only logs. Commit is attempted whatever the status.
            if ((status != Status.STATUS_COMMITTED) && (status != Status.STATUS_NO_TRANSACTION)
                    && (status != Status.STATUS_ROLLEDBACK) && (status != Status.STATUS_ROLLING_BACK) &&
                    (status != Status.STATUS_MARKED_ROLLBACK)) {
                logger.traceSummary("Performing commit of transaction with unexpected status value: " + status);
            }

            delegate.commit();
        } catch (Throwable t) {
            // The status read before the failure, or -1, is passed as the message argument.
            EngineRuntimeException ert = new EngineRuntimeException(t,
                    ExceptionCode.E_TRANSACTION_FAILURE,
                    null,
                    ExceptionContext.E_TRANSACTION_COMMIT_FAILED,
                    new Object[]{new Integer(status)});

            logger.logError(ert);

            if (exceptionToThrow == null) {
                exceptionToThrow = ert;
            }
        } finally {
            // Cleared in finally, so a failed commit no longer reports an active transaction.
            hasActiveTransaction = false;
        }

        // The context is closed and the params restored whether or not commit succeeded. Only the
        // first exception is kept; later ones are only logged.
        try {
            scc.close();
        }	catch (EngineRuntimeException ert)	{
            logger.logError(ert);

            if (exceptionToThrow == null)	{
                exceptionToThrow = ert;
            }
        } catch (Throwable t) {
            EngineRuntimeException ert =
                    new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);

            logger.logError(ert);

            if (exceptionToThrow == null)	{
                exceptionToThrow = ert;
            }
        } finally {
            // Restoring in finally means the params revert even when close throws.
            this.restoreTranValues();
        }

        // Thrown only after all cleanup, so the caller sees the first failure with the context
        // already closed and the params restored.
        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }
    }

    /**
     * Roll back a transaction. The Server Call Context will be closed and the
     * transaction flags restored.
     * Note: Every rollback call is protected by a try/catch. If any exceptions are
     * caught, then they are remembered so that they may be thrown at the very end of
     * the method. This allows <code>scc.close()</code> to always be called.
     */
    public void rollback() {
        EngineRuntimeException exceptionToThrow = null;
        int status = -1;

        try {
            // This may throw a system exception
            status = delegate.getStatus();

            // The delegate's rollback is called for any status other than committed, rolled back,
            // rolling back or no transaction. Active and marked-rollback both qualify.
            if ((status != Status.STATUS_COMMITTED) && (status != Status.STATUS_ROLLEDBACK)
                    && (status != Status.STATUS_ROLLING_BACK) && (status != Status.STATUS_NO_TRANSACTION)) {
                delegate.rollback();
            } else if (forceRollback && (status == Status.STATUS_ROLLEDBACK || status == Status.STATUS_ROLLING_BACK)) {
                try {
                    delegate.rollback();
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary("Forced rollback of transaction called when status = " + status);
                    }
                } catch (Throwable t) {
                    // A failed forced rollback is ignored
                    if (logger.isSummaryTraceEnabled()) {
                        logger.traceSummary("Forced rollback of transaction failed" +
                                " (ignored) with status value: " + status + ", throwable: " + t.getMessage());
                    }
                }
            } else if (logger.isSummaryTraceEnabled()) {
                logger.traceSummary("Rollback of transaction skipped due to status value: " + status);
            }
        } catch (Throwable t) {
            EngineRuntimeException ert = new EngineRuntimeException(t,
                    ExceptionCode.E_TRANSACTION_FAILURE,
                    null,
                    ExceptionContext.E_TRANSACTION_ROLLBACK_FAILED,
                    new Object[]{new Integer(status)});

            logger.logError(ert);

            if (exceptionToThrow == null) {
                exceptionToThrow = ert;
            }
        } finally {
            hasActiveTransaction = false;
        }

        try {
            scc.close();
        }	catch (EngineRuntimeException ert)	{
            logger.logError(ert);

            if (exceptionToThrow == null)	{
                exceptionToThrow = ert;
            }
        } catch (Throwable t) {
            EngineRuntimeException ert =
                    new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);

            logger.logError(ert);

            if (exceptionToThrow == null)	{
                exceptionToThrow = ert;
            }
        } finally {
            restoreTranValues();
        }

        if (exceptionToThrow != null) {
            throw exceptionToThrow;
        }
    }

    /**
     * Set rollback only.
     *
     * @throws IllegalStateException
     * @throws SystemException
     */
    public void setRollbackOnly() throws IllegalStateException, SystemException {
        delegate.setRollbackOnly();
    }

    /**
     * Get the status of the transaction.
     *
     * @return int status (one of the <code>Status</code> values)
     * @throws SystemException
     */
    public int getStatus() throws SystemException {
        return delegate.getStatus();
    }

    /**
     * Set transaction timeout
     *
     * @param i
     * @throws SystemException
     */
    public void setTransactionTimeout(int i) throws SystemException {
        delegate.setTransactionTimeout(i);
    }

    /**
     * Puts back the values saved by begin. If begin was never called, both are null and the params
     * are set to null.
     */
    private void restoreTranValues() {
        scc.getClientCallContext().putParam("iigt", isInGlobalTran);
        scc.getClientCallContext().putParam("iiuit", isInUserInitiatedTran);
    }

    boolean hasActiveTransaction() {
        return this.hasActiveTransaction;
    }

}
