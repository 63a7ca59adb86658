package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/**
 * Transaction listener that moves the index pair entries created during a
 * transaction into the global IndexPairsCache once the transaction commits.
 *
 */
public class MigrationTransactionListener implements Synchronization
{
    /**
     * One pair created in the current transaction, held until commit.
     */
    static private class MigrationEntry {
    
    	public MigrationEntry(String key, Id dualId, Id verityId, Id cascadeId)
    	{
    		mDualId = dualId;
    		mVerityId = verityId;
    		mCascadeId = cascadeId;
    		mKey = key;
    	}
    	
    	public Id mDualId;
    	public Id mVerityId;
    	public Id mCascadeId;

        String mKey;

    };
    
    private static final Logger logger = Logger.getLogger(MigrationTransactionListener.class, SubSystem.CBR);
	
    // Object store Id this cache is for.	
    Id mObjectStoreId = null;
    
	// Transient cache.
	private HashMap<String, MigrationEntry> mTransientIPCache;
	
    // Global cache. Used for the final entries.
    IndexPairsCache mGlobalIPCache = null;
    
    /**
     * Constructor
     */
    public MigrationTransactionListener (Id objectStoreId)
    {
    	mObjectStoreId = objectStoreId;
    	mTransientIPCache = new HashMap<String, MigrationEntry>();
    	// Captured once. Entries go to this instance even if IndexPairsCache.flushCache later
    	// removes it from the global map.
    	mGlobalIPCache = IndexPairsCache.getCacheForObjectStore(objectStoreId);
    }
    
    /* (non-Javadoc)
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public void beforeCompletion ()
    {
    }
    

    
    /* (non-Javadoc)
     * @see javax.transaction.Synchronization#afterCompletion(int)
     */
    @Override
    public void afterCompletion(int status)
    {	
    	//
    	// Only if the transaction committed, add the entries in the transient
    	// cache to the global cache so they can be seen by other threads.
    	//
    	if (status == Status.STATUS_COMMITTED)
    	{
	    	// Only committed pairs become visible to other threads. Other outcomes drop the
	    	// transient entries.
	    	synchronized(this)
	    	{
	        	// Update the global cache with the new entries.
	            for(Map.Entry<String, MigrationEntry> entry : mTransientIPCache.entrySet()) 
	            {
	                String key = entry.getKey();
	                MigrationEntry val = entry.getValue();
	    			// Also replaces any negative getEntry result for this dual id.
	    			mGlobalIPCache.put(key, val.mDualId, val.mVerityId, val.mCascadeId);
	    			
	    			if (logger.isDetailTraceEnabled())
	    			{
	    			    String msg = String.format("MigrationTransactionListener: Key=%s, DualId=%s\n", key, val.mDualId);
	    			    logger.traceDetail(msg);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Null for an unknown key, so IndexPairsCache.getDualId falls through to its own map and the
     * table.
     */
    public Id getDualId(String key)
    {
    	MigrationEntry me = mTransientIPCache.get(key);
    	if (me == null)
    	{
    		return null;
    	}  	    	
    	return me.mDualId;
    }
        
	public void putDualId(String key, Id dualId, Id verityId, Id cascadeId)
	{
		MigrationEntry me = new MigrationEntry(key, dualId, verityId, cascadeId);
		// A second pair under the same key replaces the first.
		mTransientIPCache.put(key, me);
	}
}
