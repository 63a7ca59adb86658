/*
 * Checks and persists storage policies. On create or update, a changed, non-empty FilterExpression
 * is verified against the StorageArea class metadata before the superclass runs. Each insert,
 * update or delete appends a DDState storage_policy_epoch bump, and the matching confirm method
 * consumes its result. After a change, one cache refresh action per object store is registered
 * with TransactionListener. A DB_NOT_UNIQUE failure on create or update is reported as a name
 * conflict when another StorageClass row already has the same DisplayName.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.queueitem.FilterProcessor;

import java.security.PrivilegedExceptionAction;

/**
 * Persister for StoragePolicy. 
 * 
 *
 */
public class StoragePolicyPersister extends ReplicablePersister
{

    /**
     * Constructor for StoragePolicyPersister.
     */
    public StoragePolicyPersister()
    {
        super();
    }
    
    /**
     * (non-Javadoc)
     *
     * @see com.fentanix.engine.persist.ReplicablePersister#reset()
     */
    public void reset()
    {
        super.reset();
    }
    
    
    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.ReplicablePersister#preExecuteChange()
     */
    protected void preExecuteChange()
    {
        if (ExecuteChangeOperation.CREATE == executeChangeOp || ExecuteChangeOperation.UPDATE == executeChangeOp)
        {
            // Verify the filter expression
            Property prop = obj.getDirtyPropertyWithValueSet("FilterExpression");
            // Only a dirty FilterExpression that has a value set is checked. An unchanged filter,
            // a null string or an empty string skips verification.
            if (null != prop)
            {
                String filter = prop.getStringValue();
                if (null != filter && filter.length() > 0)
                {         
                    ClassInfo storageAreaClassInfo = getOSCache().getClassInfo("StorageArea");
                    
                    // Passing the StorageArea class info means the filter's property names are
                    // resolved against StorageArea.
                    FilterProcessor.verifyFilter(getOSCache(), storageAreaClassInfo, filter, true);
                }
            }
        }

        // Verification runs first, so an invalid filter throws before any superclass work.
        super.preExecuteChange();
    }

    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.ReplicablePersister#postExecuteChange()
     */
    protected void postExecuteChange()
    {
        super.postExecuteChange();
        // The name is the class name followed by the store id, and isRegistered guards the
        // registration. Several policy changes to the same store therefore share one refresh
        // action.
        Id osId = getOSCache().getObjectStoreId();
        String listenerName = StoragePolicyPersister.class.getName() + osId;
        if (!TransactionListener.isRegistered(listenerName))
        {
            StoragePolicyRefreshAction spr = new StoragePolicyRefreshAction(osId);
            TransactionListener.register(listenerName, spr, null);        	
        }
    }

    protected void handleException(EngineRuntimeException ex)
    {
        // For create or update, performConfirmation may throw its own name error first. If it
        // returns, the original exception goes on to super.handleException.
        if ((executeChangeOp == ExecuteChangeOperation.UPDATE) || (executeChangeOp == ExecuteChangeOperation.CREATE))
        {
            performConfirmation(ex);
        }

        super.handleException(ex);
    }

    protected void updateStoragePolicyCacheEpoch()
    {
        DBStatement sql = stmtList.createStatement();
             
        // Each insert, update or delete adds exactly one epoch statement, after the superclass
        // statements, matching the single checkNextResult in confirmInsert, confirmUpdate or
        // confirmDelete.
        sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState") + " set storage_policy_epoch = storage_policy_epoch + 1");
    }

    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);
        updateStoragePolicyCacheEpoch();
    }

    
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        super.buildUpdateStatements(sql);
        updateStoragePolicyCacheEpoch();
    }

    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        super.buildDeleteStatements(sql);
        updateStoragePolicyCacheEpoch();
    }

    protected void confirmInsert()
    {
        super.confirmInsert();
        // Reads the result of the epoch statement that buildInsertStatements appended after the
        // superclass statements.
        stmtList.checkNextResult();
    }

    protected void confirmUpdate()
    {
        super.confirmUpdate();
        stmtList.checkNextResult();
    }

    protected void confirmDelete()
    {
        super.confirmDelete();
        stmtList.checkNextResult();
    }

    private void performConfirmation(EngineRuntimeException ex)
    {
        if (ex != null)
        {
            // Only DB_NOT_UNIQUE is translated. Any other code, or a null exception, returns
            // without action.
            if (ex.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE))
            {
                String displayName = obj.getProperties().getStringValue("DisplayName");
                // If no other row matches, nothing is thrown, and handleException passes the
                // original DB_NOT_UNIQUE on to the superclass.
                if (nameCollision(displayName))
                {
                    // issue not unique exception
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, 
                            ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] { displayName });
                }
                // no collision, allow exception to be rethrown 
            }
        }
    }

    private boolean nameCollision(String displayName)
    {
        // A policy without a DisplayName is never treated as a name collision.
        if (displayName == null)
        {
            return false;
        }
        
        DBInBindingList inBinding = new DBInBindingList();
        inBinding.add(displayName);
        inBinding.add(obj.getObjectId());
        // The object_id <> ? term keeps the policy's own row out of the check. For example,
        // renaming one policy to "Gold" while another row is already named "Gold" returns true.
        return checkExists("StorageClass", "display_name = ? AND object_id <> ?", inBinding);
    }

    /**
     * Storage Policy Refresh Action
     */

    static public class StoragePolicyRefreshAction implements PrivilegedExceptionAction
    {
        Id os;

        public StoragePolicyRefreshAction(Id objectStoreId)
        {
            os = objectStoreId;
        }

        public Object run()
        {
            // Clears the StoragePolicyCache for the captured object store when TransactionListener
            // runs this action.
            StoragePolicyCache.flushCache(os, -1);
            return null;
        }
    }
    
}
