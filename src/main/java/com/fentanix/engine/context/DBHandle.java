/*
 * Wraps a JDBC connection that belongs to a call context, and tracks its transaction type, whether
 * its transaction is still active, and the Synchronization listeners waiting on it. Callers get
 * the connection through getDBConnection, which enforces the distributed-transaction and
 * call-context rules. commitConnection and rollbackConnection end a local transaction, mark the
 * handle inactive, report the outcome to the listeners and may run the context's automatic
 * cleanup. close removes the handle from the context's connection list, puts back any handle a
 * local transaction had pushed aside under the same name, and closes the JDBC connection.
 */
package com.fentanix.engine.context;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.transaction.Status;
import javax.transaction.Synchronization;

public class DBHandle
{
    protected static final Logger logger = Logger.getLogger(ServerCallContext.class, SubSystem.Engine);

    Connection dbConnection;
    private DatabaseType dbType;
    private TransactionType transactionType;
    private boolean autoCleanup;
    private String jdbcName;
    private ServerCallContext scc;
    private ArrayList<Synchronization> transactionListeners = new ArrayList<Synchronization>();
    /**
     * Starts true and is set false by commit or rollback and never reset, so listener registration
     * fails after either call.
     */
    private boolean isActive = true;

    public DBHandle(ServerCallContext sccVal, String jdbcNameVal, Connection jdbcConn,
        DatabaseType dbTypeVal, TransactionType transactionTypeVal, boolean autoCleanupVal)
    {
        // A null context is accepted only when CallState reports no current call context.
        if (sccVal == null && CallState.getCallContext() != null)
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_CONTEXT, null);

        scc = sccVal;
        jdbcName = jdbcNameVal;
        dbConnection = jdbcConn;
        dbType = dbTypeVal;

        transactionType = transactionTypeVal;

        autoCleanup = autoCleanupVal;
    }

    public boolean getAutoCleanup()
    {
        return autoCleanup;
    }

    public TransactionType getTransactionType()
    {
        return transactionType;
    }

    public String getJdbcName()
    {
        return jdbcName != null ? jdbcName : "";
    }

    public DatabaseType getDBType()
    {
        return dbType;
    }

    public boolean isTransactionActive()
    {
        return isActive;
    }

    public Connection getDBConnection()
    {
        // A distributed handle needs its context to be in a distributed transaction; a handle with
        // no context skips this check and the next one.
        if (transactionType == TransactionType.DISTRIBUTED && scc != null && !scc.isInDistributedTransaction())
            throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                ExceptionContext.E_TRANSACTION_REQUIRED, null);

        // Rejects use from a call context other than the one the handle was created for, when one
        // is current.
        if (scc != null && CallState.getCallContext() != null && scc != CallState.getCallContext())
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_CONTEXT, null);

        return dbConnection;
    }

    public void commitConnection() throws SQLException
    {
        // Cleared before the type check, so even a rejected commit on a non-local handle leaves it
        // inactive.
        isActive = false;
        try
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("DBHandle.commitConnection called for " + (jdbcName != null ? jdbcName : ""));
            if (transactionType != TransactionType.LOCAL)
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                    ExceptionContext.E_ONLY_VALID_WITH_LOCAL_TRANSACTION, null);

            dbConnection.commit();

            // Listeners hear of a commit only if commit() returned; if it throws, they stay
            // registered, and autoCleanup still runs in the finally block.
            notifyTransactionListeners(true);
        }
        finally
        {
            autoCleanup();
        }
    }

    public void rollbackConnection() throws SQLException
    {
        isActive = false;
        try
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("DBHandle.rollbackConnection called for " + (jdbcName != null ? jdbcName : ""));
            if (transactionType != TransactionType.LOCAL)
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                    ExceptionContext.E_ONLY_VALID_WITH_LOCAL_TRANSACTION, null);

            // If this throws, the nested finally blocks still run cleanup and then report a
            // rollback to the listeners.
            dbConnection.rollback();
        }
        finally
        {
            try
            {
                autoCleanup();
            }
            finally
            {
                // Inner finally, so listeners are told of the rollback even when autoCleanup
                // throws.
                notifyTransactionListeners(false);
            }
        }
    }

    private void autoCleanup()
    {
        if (scc != null && autoCleanup && transactionType == TransactionType.LOCAL)
        {
            // The handle is out of the list while the context's close runs and is then put back
            // under the same name, so it stays registered afterwards.
            scc.connectionList.remove(jdbcName);
            restorePushedConnection();
            scc.close();
            scc.connectionList.put(jdbcName, this);
        }
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        if (transactionType != TransactionType.LOCAL)
            throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null,
                ExceptionContext.E_ONLY_VALID_WITH_LOCAL_TRANSACTION, null);

        dbConnection.setAutoCommit(autoCommit);
    }

    private void restorePushedConnection()
    {
        // The name match ignores case: a pushed handle named "ORDERS" is restored when "orders"
        // ends; a null jdbcName never matches.
        if (scc != null && transactionType == TransactionType.LOCAL && scc.pushedByLocalTrans != null &&
            scc.pushedByLocalTrans.jdbcName.equalsIgnoreCase(jdbcName))
        {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail("DBHandle.restorePushedConnection called for " + (jdbcName != null ? jdbcName : ""));
            scc.connectionList.put(scc.pushedByLocalTrans.jdbcName, scc.pushedByLocalTrans);
            scc.pushedByLocalTrans = null;
        }
    }

    public void close() throws SQLException
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("DBHandle.close called for " + (jdbcName != null ? jdbcName : ""));
        // Closing while a local transaction is still active reports it to the listeners as rolled
        // back.
        if (getTransactionType() == TransactionType.LOCAL && isTransactionActive())
        {
            notifyTransactionListeners(false);
        }

        if (scc != null && scc.connectionList!=null)
            scc.connectionList.remove(jdbcName);

        restorePushedConnection();
        // Skips closing a connection that is already closed, so close can be called after another
        // path closed it.
        if (dbConnection != null && !dbConnection.isClosed())
            dbConnection.close();
    }

    private void notifyTransactionListeners(boolean commit)
    {
        // The size is re-read on each pass, so a listener added during notification is also
        // called; clearing afterwards means each registration is notified at most once.
        for (int idx = 0; idx < transactionListeners.size(); ++idx)
        {
            Synchronization sync = transactionListeners.get(idx);

            sync.afterCompletion(commit ? Status.STATUS_COMMITTED : Status.STATUS_ROLLEDBACK);
        }
        transactionListeners.clear();
    }

    public void registerTransactionListener(Synchronization sync)
    {
        // Listeners are accepted only on a local handle that has not yet been committed or rolled
        // back.
        if (getTransactionType() != TransactionType.LOCAL)
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                ExceptionContext.E_TXN_LISTENER_REGISTRATION_REQUIRES_LOCAL_TXN, null);
        if (!isTransactionActive())
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                ExceptionContext.E_TXN_LISTENER_REGISTRATION_REQUIRES_ACTIVE_TXN, null);

        transactionListeners.add(sync);
    }
}
