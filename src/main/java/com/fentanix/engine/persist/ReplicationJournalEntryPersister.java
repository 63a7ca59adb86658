package com.fentanix.engine.persist;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.replication.OutboundReplicationDispatcher;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;

/**
 * Objects of this class know how to persist ReplicationJournalEntry
 * objects to the database after client program calls.
 * This ReplicationJournalEntry persistence class also needs to know
 * how to map ReplicationJournalEntry properties to database tables.
 */
public class ReplicationJournalEntryPersister extends IndependentPersister
{
    /**
     * <code>ReplicationJournalEntry</code> specific property column names.
     */
    public static final String COLUMN_SERIALIZED_DATA= "serialized_data";
    /**
     * Set to the current database UTC time on insert. On update it is reset whenever RetryCount
     * changes.
     */
    public static final String COLUMN_HELD_UNTIL_DATE= "held_until_date";
    public static final String COLUMN_STATUS = "status";

	/**
	 * Resets internal structures, freeing up memory allocated.
	 */
	@Override
	public void reset()
	{
		super.reset();
    }
	
	@Override
	protected void buildInsertStatements(DBStatementInsert sql)
	{
		super.buildInsertStatements(sql);

        // initialize the replication journal entry's hold time
	    sql.addInsertOrUpdateExpr(COLUMN_HELD_UNTIL_DATE, 
	            sql.getDBContext().getCurrentUTCDateFunction());
	}

	/**
	 * The retry count is adjusted before the base class builds the property updates, so the
	 * reduced value is the one written.
	 */
	@Override
	protected void buildUpdateStatements(DBStatementUpdate sql)
	{
	    // check the replication retry count
	    PropertyImpl permsProp = (PropertyImpl) this.obj.getProperty("RetryCount");
        
        if (permsProp != null && permsProp.isDirty())
        {
            // the retry count is being changed
            int retryCount = permsProp.getInteger32Value();
            
            // A count the caller sets is stored one lower: setting 5 stores 4. Zero stays zero.
            if (retryCount > 0)
            {
	            // decrease the number of remaining retries
	            permsProp.setObjectValue(retryCount - 1);
            }
            
            // update the replication journal entry's hold time
    	    sql.addInsertOrUpdateExpr(COLUMN_HELD_UNTIL_DATE, 
    	            sql.getDBContext().getCurrentUTCDateFunction());

            // update the replication status
            sql.addInsertOrUpdateValue(COLUMN_STATUS, Integer.valueOf(2));
	    }
	    
	    // update all properties as usual
		super.buildUpdateStatements(sql);
	}
	
	/**
	 * Every journal entry gets the zero security id, whatever the class default or any security
	 * the caller supplies.
	 */
	@Override
	protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
	{
	    // apply zero security to the replication journal entries 
        sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
	}
	
	/**
	 * Effective access comes from the class default instance security under a fresh cache entry
	 * id, not from security held by the entry itself.
	 */
	@Override
    public void preChangeSecurity()
	{
        SecurityDescriptor defaultInstanceSD = getSecDesc(this.classInfo.getDefaultInstanceSecurityId());
        
        // create the security descriptor cache entry for replication journal entry objects from the class default
        originalSDCE = new SDCacheEntry(Id.createId(), SecurityDescriptor.createFromDefault(defaultInstanceSD, null));
        
        SecurityDescriptor accessSD = originalSDCE.getSecurityDescriptor();

        // get the effective access for the replication journal entry objects
        this.effectiveAccess = AccessManager.getEffectiveAccess(this.getDBContext().getObjectStoreId(), accessSD, null);
    }
	
    @Override
    protected void preExecuteChange()
    {
        // check the replication retry count
        PropertyImpl prop = (PropertyImpl) obj.getProperties().get("RetryCount");
 
        if (null != prop && prop.isDirty())
        {
            // the retry count is being specified during create or update
            int retryCount = prop.getInteger32Value();
            
            // Accepted range is 0 to 16 inclusive. The check runs whenever the count is set, on
            // create as well as update.
            if (retryCount < 0 || retryCount > 16)
            {
                // don't allow an invalid count
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, "RetryCount");
            }

            // The dispatcher for this object store is told about new entries only when a retry
            // count is set.
            OutboundReplicationDispatcher.notifyNewJournalEntries(this.getDBContext().getObjectStoreId());
        }
        
	    super.preExecuteChange();
    }
}
