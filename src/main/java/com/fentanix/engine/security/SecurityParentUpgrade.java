/*
 * Resets security propagation work by deleting every QueueItem row of the security propagation
 * queue item class and inserting a single new one for the document class, then committing. execute
 * builds both statements first and runs the delete before the insert so that the delete does not
 * remove the new item. It commits only after both succeed. On failure the connection is rolled
 * back and the first exception is rethrown, while errors from closing statements or rolling back
 * are only logged.
 */
package com.fentanix.engine.security;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.TransactionType;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;

public class SecurityParentUpgrade
{

    private static final Logger logger = Logger.getLogger(SecurityParentUpgrade.class, SubSystem.Engine);

    /**
     * Bound into queued_object_id_class of the inserted item.
     */
    private Id conversionClass = Constants.Class_Document;
    private DBContext updateContext = null;
    private String currentUser = null;

    /**
     * A local transaction is required because execute commits and rolls back the connection
     * itself. The user is recorded as both creator and modifier of the inserted item.
     */
    public SecurityParentUpgrade(DBContext context, String user)
    {
        if (context.getTransactionType() != TransactionType.LOCAL)
        {
            throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_FAILURE, null, ExceptionContext.E_ONLY_VALID_WITH_LOCAL_TRANSACTION, null);
        }
        updateContext = context;
        currentUser = user;
    }

    public void execute()
    {
        EngineRuntimeException exitingException = null;
        DBStatement remove = null;
        DBStatement create = null;
        try
        {
            // Both statements are built before either runs, so a failure while building leaves the
            // table unchanged.
            remove = createStatementToClearSecPropItems();
            create = createStatementForPropagationItem(currentUser);
            remove.execute();
            remove.close();
            remove = null;
            create.execute();
            create.close();
            create = null;
            updateContext.commitConnection();
        }
        catch (Throwable t)
        {
            exitingException = determineException(t);
        }
        finally
        {
            try
            {
                if (null != remove)
                {
                    remove.close();
                }
            }
            catch (Throwable t)
            {
                logger.logError(determineException(t));
            }
            try
            {
                if (null != create)
                {
                    create.close();
                }
            }
            catch (Throwable t)
            {
                logger.logError(determineException(t));
            }
            if (null != updateContext)
            {
                try
                {
                    // Rollback happens only when the main work failed. A rollback error is logged
                    // so that it does not replace the original exception.
                    if (null != exitingException)
                    {
                        try
                        {
                            updateContext.rollbackConnection();
                        }
                        catch (Throwable t)
                        {
                            logger.logError(determineException(t));
                        }
                    }
                }
                catch (Throwable t)
                {
                    if (exitingException == null)
                    {
                        exitingException = determineException(t);
                    }
                    else
                    {
                        logger.logError(determineException(t));
                    }
                }
            }
        }
        if (exitingException != null)
        {
            throw exitingException;
        }
    }

    /**
     * Returns t if it is an EngineRuntimeException, else its direct cause when that is one, else t
     * wrapped as an unexpected exception.
     */
    private com.fentanix.api.exception.EngineRuntimeException determineException(Throwable t)
    {
        com.fentanix.api.exception.EngineRuntimeException ert = null;
        if (t instanceof EngineRuntimeException)
        {
            ert = (EngineRuntimeException) t;
        }
        else if (t.getCause() instanceof EngineRuntimeException)
        {
            ert = (EngineRuntimeException) t.getCause();
        }
        else
        {
            ert = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        return ert;
    }

    private DBStatement createStatementToClearSecPropItems()
    {
        DBStatement stmt = new DBStatement(updateContext);
        stmt.addSQL("delete from " + stmt.getQualifiedDBObjectName("QueueItem") + " where object_class_id = ? ");
        stmt.addInBinding(com.fentanix.apiimpl.constants.Constants.Class_SecurityPropagationQueueItem);
        return stmt;

    }

    /**
     * Binds twelve values in column order, while next_retry_date comes from the database's current
     * UTC date function instead of a binding. create_date and modify_date share one Date taken
     * from the JVM clock, so both hold the same instant. epoch_id is 0, and queued_object_id and
     * security_id are both ZERO_ID.
     */
    private DBStatement createStatementForPropagationItem(String currentUser)
    {

        DBStatement stmt = new DBStatement(updateContext);
        stmt.addSQL("INSERT INTO " + stmt.getQualifiedDBObjectName("QueueItem") + " (object_class_id, epoch_id, creator, create_date, modify_user, modify_date, object_id, dequeue_host, retry_count, queued_object_id, queued_object_id_class, security_id,next_retry_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + updateContext.getCurrentUTCDateFunction() + ") ");
        stmt.addInBinding(com.fentanix.apiimpl.constants.Constants.Class_SecurityPropagationQueueItem);
        stmt.addInBinding(new Integer(0));
        stmt.addInBinding(currentUser);
        java.util.Date now = new java.util.Date();
        stmt.addInBinding(now);
        stmt.addInBinding(currentUser);
        stmt.addInBinding(now);
        stmt.addInBinding(new com.fentanix.api.util.Id("{C3428572-FF58-48B0-B8A3-EE50C142A748}"));
        stmt.addInBinding("localhost");
        stmt.addInBinding(new Integer(7));
        stmt.addInBinding(com.fentanix.api.util.Id.ZERO_ID);
        stmt.addInBinding(conversionClass);
        stmt.addInBinding(com.fentanix.api.util.Id.ZERO_ID);
        return stmt;
    }

}
