package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.sweep.CmContentBackoutQueueEntry;
import com.fentanix.api.sweep.CmContentDeletionQueueEntry;
import com.fentanix.api.sweep.CmContentReplicationQueueEntry;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.sweep.SweepDispatcher;

import java.security.PrivilegedExceptionAction;

/**
 * FileNet engine class for persisting changes to and deletes of queue entries.
 * Also handles creating new queue entries by specifying a non-zero delay
 * delta and the new delay until date is calculated and used.
 */
public class AbstractQueueEntryPersister extends IndependentPersister
{

    //
    // CLASS-SPECIFIC DATA
    //

    public static final String COLUMN_STATUS = "entry_status";
    public static final String COLUMN_HELD_UNTIL_DATE = "held_until_date";
    // Internal, non-object property that carries a delay for new entries
    public static final String INTERNAL_DELAY_SECONDS = "@DelaySeconds";

    //
    // INSTANCE SPECIFIC DATA
    //

    private int delaySeconds = 0;

    //
    // IndependentPersister METHODS
    //

    // @see IndependentPersister#reset()
    @Override
    public void reset()
    {
        // Clears any delay left from a previous object so it never carries into the next insert by
        // this persister.
        delaySeconds = 0;
    }

    // @see IndependentPersister#preExecuteChange()
    @Override
    protected void preExecuteChange()
    {
        // Only a CREATE, or an UPDATE that dirties FailureCount, registers the sweep callback. A
        // DELETE never does.
        boolean register = false; // don't register callback unless needed
        if ( executeChangeOp == ExecuteChangeOperation.UPDATE )
        {
            // Register for callback only if the failure count is being dirtied.
            Property failureCountProp = obj.getDirtyPropertyWithValueSet("FailureCount");

            if ( null != failureCountProp )
            {
                register = true;
            }
        }
        else if ( executeChangeOp == ExecuteChangeOperation.DELETE )
        {
            // CmContentBackoutQueueEntry, CmContentReplicationQueueEntry
            // and CmContentDeletionQueueEntry objects may only be deleted with entry status 3.
            if ( (obj instanceof CmContentBackoutQueueEntry) ||
                 (obj instanceof CmContentReplicationQueueEntry) ||
                 (obj instanceof CmContentDeletionQueueEntry) )
            {
                Property entryStatus = obj.getDirtyPropertyWithValueSet("QueueEntryStatus");
                if ( entryStatus == null )
                {
                    // Fall back to the unmodified value of the preloaded object
                    entryStatus = preloadedObject.getProperty("QueueEntryStatus");
                }
                // With no new or preloaded status, the value 1 is used, so the status check below
                // rejects the delete.
                int entryStatusAsInt = 1; // default when no value is available
                if (entryStatus != null && entryStatus.getInteger32Value() != null)
                {
                    // If we have a value we use it
                    entryStatusAsInt = entryStatus.getInteger32Value();
                }
                // Only status 3 passes. Any other value, including a missing one, fails the delete
                // before the base class does any work.
                if ( entryStatusAsInt != 3 )
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                        null, ExceptionContext.CONTENT_ASA_CANT_DELETE_QUEUE_ENTRIES, null);
                }
            }
            // Deletes of other queue entries are not restricted here
        }

        // Runs after the delete checks, so a rejected delete never reaches base processing.
        super.preExecuteChange();

        if ( (executeChangeOp == ExecuteChangeOperation.CREATE) || register )
        {
            // Make sure correct notifications are dispatched for the objectstore
            registerListener(getObjectStoreId(), classInfo.getTableName());
        }
    }

    // @see IndependentPersister#preprocessProperties()
    @Override
    protected void preprocessProperties()
    {
        // Handle the internally-settable delay property

        if ( obj.getProperties().isPropertyPresent(INTERNAL_DELAY_SECONDS) )
        {
            // Pull off the value, since it is not an object property
            Integer internalDelaySeconds = obj.getProperties().getInteger32Value(INTERNAL_DELAY_SECONDS);
            // Don't let persistence of object attempt to deal with it!
            obj.getProperties().removeFromCache(INTERNAL_DELAY_SECONDS);
            // A null delay still removes the property but leaves delaySeconds as it was, which is
            // 0 after reset.
            if ( internalDelaySeconds != null )
            {
                // set the value to be used for the insert
                delaySeconds = internalDelaySeconds.intValue();
            }
        }

        // The internal delay property has to be gone before base processing, or it would be
        // handled as an object property.
        super.preprocessProperties();
    }

    // @see IndependentPersister#buildInsertStatements(DBStatementInsert)
    @Override
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);

        // Calculate the held until date from the current UTC date and the (possibly supplied) delay in seconds
        if ( delaySeconds > 0 )
        {
            // For delaySeconds = 60 this builds "<current UTC function> + <timespan of 60
            // seconds>". Zero or negative delays take the plain current-date branch instead.
            StringBuilder sbHeldUntilValue = new StringBuilder(sql.getDBContext().getCurrentUTCDateFunction());
            sbHeldUntilValue.append(" + ");
            sbHeldUntilValue.append(sql.getDBContext().getTimeSpan(delaySeconds));
            // Add a column insert/update with this value
            sql.addInsertOrUpdateExpr(COLUMN_HELD_UNTIL_DATE, sbHeldUntilValue.toString());
            // Clear the delayed processing now
            delaySeconds = 0;
        }
        else // no delay, just set to the current UTC date
        {
            sql.addInsertOrUpdateExpr(COLUMN_HELD_UNTIL_DATE, sql.getDBContext().getCurrentUTCDateFunction());
        }
    }

    // @see IndependentPersister#buildUpdateStatements(DBStatementUpdate)
    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        // When the failure count changes, reset the held until date and entry status
        PropertyImpl permsProp = (PropertyImpl) obj.getProperty("FailureCount");
        // A dirty FailureCount puts held_until_date back to now and entry_status to 2. These
        // columns are added before the base class adds its own.
        if (permsProp != null && permsProp.isDirty())
        {
            // Use the current date as the held_until_date
            sql.addInsertOrUpdateExpr(AbstractQueueEntryPersister.COLUMN_HELD_UNTIL_DATE,
                sql.getDBContext().getCurrentUTCDateFunction());
            // Set the entry status to 2
            sql.addInsertOrUpdateValue(AbstractQueueEntryPersister.COLUMN_STATUS,
               Integer.valueOf(2));
        }

        super.buildUpdateStatements(sql);
    }

    // Register a COMMIT/ABORT callback (once per object store) that notifies the
    // sweep framework that the queue content changed.
    protected static void registerListener(Id objectStoreId, String tableName)
    {
        // The name is built from the class name and the store id, so there is one callback per
        // object store. While it is registered, later calls keep the first caller's table name.
        String listenerName = AbstractQueueEntryPersister.class.getName() + objectStoreId;
        if ( !TransactionListener.isRegistered(listenerName) )
        {
            // register callback for COMMIT or ABORT of this transaction
            QueueEntryCommitAction commitAction = new QueueEntryCommitAction(objectStoreId,
                    tableName);
            TransactionListener.register(listenerName, commitAction, null);
        }
    }

    // @see ReplicablePersister#applyNewSecurity(DBStatementUpdateOrInsert)
    @Override
    protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
    {
        // Override the superclass implementation:
        // these objects don't have actual security
        // so we always use the zero GUID for the security id
        sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
    }

    // @see ReplicablePersister#preChangeSecurity()
    @Override
    public void preChangeSecurity()
    {
        // Override the superclass implementation

        SecurityDescriptor defaultInstanceSD = getSecDesc(classInfo.getDefaultInstanceSecurityId());
        // Build a new descriptor from the class default instance security
        originalSDCE = new SDCacheEntry(Id.createId(),
                SecurityDescriptor.createFromDefault(defaultInstanceSD, null));
        // Effective access is worked out against this newly built descriptor from the class
        // default, not against any stored security.
        SecurityDescriptor accessSD = originalSDCE.getSecurityDescriptor();
        effectiveAccess = AccessManager.getEffectiveAccess(getDBContext().getObjectStoreId(),
                accessSD, null);
    }

    /**
     * Runs on both COMMIT and ABORT. Either way it tells the sweep framework that this store's
     * queue table changed.
     */
    private static class QueueEntryCommitAction implements PrivilegedExceptionAction<Object>
    {
        private Id objectStoreId = null;
        private String tableName = null;

        public QueueEntryCommitAction(Id objectStoreId, String tableName)
        {
            this.objectStoreId = objectStoreId;
            this.tableName = tableName;
        }

        @Override
        public Object run()
        {
            // handle COMMIT or ABORT by letting the sweep framework know the queue changed
            SweepDispatcher.notifyQueueRequestAdd(objectStoreId, tableName);
            return null;
        }
    }

}
