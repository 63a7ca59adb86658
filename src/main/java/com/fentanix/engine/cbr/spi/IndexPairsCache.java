package com.fentanix.engine.cbr.spi;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Cache for caching dual_ids in Content Federation for the given object store.
 * 
 */
public class IndexPairsCache
{
	
	/**
	 * Same separator that KEY_FORMAT places between the two ids. A key is
	 * "<verityId>,<cascadeId>", built by String.format from each Id's toString.
	 */
	public static final char KEY_SEPARATOR = ',';
	
    /** Name of the table */
    public final static String INDEX_PAIRS_TABLE = "IndexPairs";
    
    /** Key format used for the hashmap. Format is:
     * &lt;verity_id&gt;,&lt;cascade_id&gt; */
    public static final String KEY_FORMAT = "%s,%s";
	
	/**
	 * Class that contains an entry for the IP cache. If the mIsNegativeCache
	 * flag is set, no record exists in the table. The other fields are invalid.
	 */
	static public class Entry
	{
		public Id mDualId;
		public Id mVerityId;
		public Id mCascadeId;
		public boolean mIsNegativeCache;

		//
		// Constructor
		//
		public Entry(Id dualId, Id verityId, Id cascadeId)
		{
			mDualId = dualId;
			mVerityId = verityId;
			mCascadeId = cascadeId;
			mIsNegativeCache = false;
		}
	};
	
	//
	// There are two caches. The first maps the verity/cascade key to the dual id,
	// the second maps the dual id to its entry.
	//
	private HashMap<String, Id> mDualIdMap;
	/**
	 * Also holds negative entries, keyed by the id that was asked for. Only this map is cleared
	 * when the TTL runs out; mDualIdMap is never cleared.
	 */
	private HashMap<Id, Entry> mEntryMap;
	
    // setup logger
    private static final Logger logger = Logger.getLogger(IndexPairsCache.class, SubSystem.CBR);
    
    //
    // The gCache is a map of IndexPairsCache objects indexed by the object store used by the cache.
    //
    private static final HashMap<Id, IndexPairsCache> gCache = new HashMap<Id,IndexPairsCache> ();
    /**
     * Guards gCache only. Instance methods lock on the cache instance instead.
     */
    private static final Object CacheLock = new Object();

    //
    // The object store Id this cache is for. Used by the caller to get the object store database context.
    //
    private Id mObjectStoreId;
    
    //
    // Last cache time
    //
    private long mLastRecacheTime;
    
    //
    // Cache Time to live
    //
    private int mCacheInterval;

	//
	// Protected constructor; caches are obtained through getCacheForObjectStore.
	//
	protected IndexPairsCache(Id objectStoreId)
	{
		mObjectStoreId = objectStoreId;
		mDualIdMap = new HashMap<String, Id>();
		mEntryMap = new HashMap<Id, Entry>();
		// Starts the TTL clock at construction, so the first expiry check comes one interval
		// later.
		mLastRecacheTime = System.currentTimeMillis();
		// Milliseconds. The default 10 * 60 * 1000 = 600000 ms. If the last recache was at
		// 1,000,000 ms, the first getEntry at or after 1,600,000 ms clears mEntryMap.
		mCacheInterval = ConfigValueLookup.getValueAsInt("IndexPairsCacheTTL", 10 * 60 * 1000); // 10 minutes.
	}
	
	/*
	 * Get the Id cache for the object store with the specified Id. If the cache does not exist,
	 * then it is created.
	 */
	public static IndexPairsCache getCacheForObjectStore(Id objectStoreId)
	{
		IndexPairsCache ipCache;
		
		// Lookup and creation share one lock, so each object store gets exactly one instance while
		// it stays in gCache.
		synchronized(CacheLock)
		{
			ipCache = gCache.get(objectStoreId);
			if (ipCache == null)
			{
				//
				// Create a new cache for the object store.
				//
				ipCache = new IndexPairsCache(objectStoreId);
				gCache.put(objectStoreId, ipCache);
			}
		}
		
		return ipCache;
	}
	
	public static void flushCache(Id objectStoreId) {
		synchronized (CacheLock) {
			if (gCache != null) {
				// Holders of the removed instance keep using it. That includes a
				// MigrationTransactionListener built earlier. The next getCacheForObjectStore
				// builds a fresh, empty instance.
				gCache.remove(objectStoreId);
			}
		}
	}
	
    /**
     * Create the IndexPairs table in the specified database.
     *
     * @param dbContext  the database context
     * @param objectStoreName  object store name 
     */
    public static void createIndexPairsTable(DBContext dbContext, String objectStoreName) 
    {
        DBStatementList stmtList = new DBStatementList(dbContext);
        
        try
        {
            DBStatementAlter alterStmt = DBStatementAlter.getInstance(stmtList);
            
            // Create the table.
            alterStmt.createTable(INDEX_PAIRS_TABLE);

            alterStmt.addPrimaryKeyColumn("dual_id", DBStatementBase.DATATYPE_ID, 0);
            alterStmt.addNewColumn("verity_id", DBStatementBase.DATATYPE_ID, 0, true);
            alterStmt.addNewColumn("cascade_id", DBStatementBase.DATATYPE_ID, 0, true);
            
            // An index over the pair backs the verity_id/cascade_id lookup in getDualIdFromTable.
            alterStmt.addTableIndex(true, false, "verity_id, cascade_id");
            alterStmt.process();

            // When DDL is not run in a local transaction, one result is fetched per queued
            // statement.
            if (!dbContext.ddlInLocalTransaction()) 
            {
                int len = stmtList.size();

                for (int i = 0; i < len; i++) 
                {
                    stmtList.getNextResult();
                }
            }
            
            // Logged only after process() and the result loop return without throwing.
            if (logger.isInfoEnabled())
            {
                logger.info("Creating " + INDEX_PAIRS_TABLE + " table for object store '" + objectStoreName + "'.");
            }
        }
        finally
        {
            stmtList.close();
        }
    }

	//
	// Put an index pairs entry in the cache
	//
	synchronized public void put(String key, Id dualId, Id verityId, Id cascadeId)
	{	
		// The key is not checked against the ids. Callers must build it with KEY_FORMAT from the
		// same verityId and cascadeId, or getDualId will never find it. Replacing mEntryMap's
		// entry also overwrites any negative entry for dualId.
		mDualIdMap.put(key, dualId);
		Entry entry = new Entry(dualId, verityId, cascadeId);
		mEntryMap.put(dualId, entry);
	}
	
	
	/**
	 * Lookup order: this call's transaction listener (uncommitted pairs), then the shared map,
	 * then the table, then a new insert. The instance lock is held throughout, including the
	 * database work.
	 */
	synchronized public Id getDualId(Id verityId, Id cascadeId)
	{
		Id dualId = null;
		
		String key = String.format(KEY_FORMAT, verityId, cascadeId);
	
		//
		// Get the entry id from the transient cache first. This cache has matches
		// in memory but not in the DB yet. They are there during a transaction.
		//
		MigrationTransactionListener listener = CallState.getCallContext().getExecutionValues().getMigrationListener();
		if (listener != null)
		{
			dualId = listener.getDualId(key);
			if (dualId != null)
			{
				return dualId;
			}
		}
		
		//
		// First, look in the cache
		//
		dualId = mDualIdMap.get(key);
		if (dualId != null)
			return dualId;

		// Repeats until a dual id is read or inserted. A failed insert falls through to another
		// table read, which finds a row written concurrently for the same pair.
		do
		{			
			//
			// Not in the cache. Look in the DB.
			//
			dualId = getDualIdFromTable(verityId, cascadeId);
			if (dualId != null)
			{
				//
				// Found the dual_id, store in cache
				//
				mDualIdMap.put(key, dualId);
			}
			else
			{
				try
				{
					//
					// Not in the DB, insert the entry.
					//
					dualId = createDualIdRecord(verityId, cascadeId, key);
					// A successful createDualIdRecord always returns the non-null id from
					// Id.createId.
					break;
				}
				catch (EngineRuntimeException ere)
				{
					//
					// Insert record failed. This could be a unique constraint violation
					// if another thread inserted a record before we could. We can find
					// it in this case.
					//
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("Failed on DB insert: \n" + ere.toString());
					}
					if (getDualIdFromTable(verityId, cascadeId) == null)
					{
						throw ere;
					}
				}
			}
		} while (dualId == null);
		
		return dualId;
	}
	
	/**
	 * Returns null for an unknown id. That miss is remembered until the next TTL expiry.
	 */
	synchronized public Entry getEntry(Id indexationId)
	{
		//
		// Check for cache expiration
		//
		long currTime = System.currentTimeMillis();
		
		if (currTime >= mLastRecacheTime + mCacheInterval)
		{
			mEntryMap.clear();
			mLastRecacheTime = currTime;
		}
		
		Entry entry = null;
		
		 entry = mEntryMap.get(indexationId);
		 if (entry != null)
		 {
			 if (entry.mIsNegativeCache)
			 {
	            // Hit the negative cache
	            return null;
			 }
			 return entry;
		 }
		 
		 //
		 // Nothing in cache, get the entry from the DB and store it
		 //
		 entry = getEntryFromTable(indexationId);
		 if (entry != null)
		 {
			 // mDualId equals indexationId here, because getEntryFromTable builds the entry from
			 // it.
			 mEntryMap.put(entry.mDualId, entry);
			 return entry;
		 }
		 
		 //
		 // Create a negative cache entry
		 //
		 entry = new Entry(null, null, null);
		 entry.mIsNegativeCache = true;
		 mEntryMap.put(indexationId, entry);

		 return null;
	}
	
	/**
	 * Always reads the table; there is no cache and no lock. Null dual ids are skipped, and an id
	 * with no pairs yields an empty list.
	 */
	public List<Id>  searchDualIds(Id indexationId, boolean isCascadeId)
	{
		ArrayList<Id> dualIdList = new ArrayList<Id>();
		
		DBStatement stmt = null;

		try
		{
			//
			// Search the table for all dual ids paired with the given id.
			//
			DBContext dbcon = CallState.getCallContext().getDBContext(mObjectStoreId);
			stmt = new DBStatement(dbcon);
			
			String sql;
			if (isCascadeId)
			{
				sql = "SELECT dual_id FROM " + stmt.getQualifiedDBObjectName(INDEX_PAIRS_TABLE) + 
					" WHERE cascade_id=?";
			}
			else
			{
				sql = "SELECT dual_id FROM " + stmt.getQualifiedDBObjectName(INDEX_PAIRS_TABLE) +
				" WHERE verity_id=?";
			}
			
			stmt.addSQL(sql);
			stmt.addInBinding(indexationId);
			
			DBResult res = stmt.execute();
			while (res.nextRow())
			{
				Id dualId = res.getId(0);
				if (dualId != null)
				{
					dualIdList.add(dualId);
				}
			}
		}
		finally 
		{
            if (stmt != null) 
            {
                stmt.close();
            }
		}	
		
		return dualIdList;
	}

	private Id getDualIdFromTable(Id verityId, Id cascadeId)
    {
        //
        // Search the table to see if by some chance we already have it.
		//
		DBContext dbCtx = CallState.getCallContext().getDBContext(mObjectStoreId);
		DBStatement stmt = new DBStatement(dbCtx);

		stmt.addSQL("select dual_id from " + stmt.getQualifiedDBObjectName(INDEX_PAIRS_TABLE) +
			" where verity_id=? and cascade_id=?" );
		stmt.addInBinding(verityId);
		stmt.addInBinding(cascadeId);

		DBResult dbr = null;
		try 
		{
            dbr = stmt.execute();

            // Only the first row is used.
            if (dbr.nextRow()) 
            {
            	return dbr.getId(0);
            }

            // Not found
            return null;
		} 
		finally 
		{
            if (dbr != null) 
            {
                dbr.close();
            }
            stmt.close();
		}
    }
	
    private Entry getEntryFromTable(Id indexationId)
    {
        //
        // Search the table to see if by some chance we already have it.
		//
		DBContext dbCtx = CallState.getCallContext().getDBContext(mObjectStoreId);
		DBStatement stmt = new DBStatement(dbCtx);

		stmt.addSQL("select verity_id, cascade_id from " + stmt.getQualifiedDBObjectName(INDEX_PAIRS_TABLE) +
			" where dual_id=?" );
		stmt.addInBinding(indexationId);

		DBResult dbr = null;
		Id verityId = null;
		Id cascadeId = null;
		try 
		{
            dbr = stmt.execute();

            if (dbr.nextRow()) 
            {
                verityId = dbr.getId(0);
                cascadeId = dbr.getId(1);
            	return new Entry(indexationId, verityId, cascadeId);
            }

            // Not found
            return null;
		} 
		finally 
		{
            if (dbr != null) 
            {
                dbr.close();
            }
            stmt.close();
		}
    }
    
    
    //
    // Create a dual Id that associates a verity_id with a cascade_id.
    //
    private Id createDualIdRecord(Id verityId, Id cascadeId, String key)
    {
		//
		// Insert a new record into the table. It could be that another thread
		// inserts the record before we can so somehow it will still fail
		// the unique check. There will be a retry in that case.
		//
		IndexPairsInsert ipi = new IndexPairsInsert(mObjectStoreId, verityId, cascadeId, key);

    	//
		// Insert using a privileged action.
		//
		CallState.doAs(CallState.getCallContext().getSecurityContext().getPrincipal().getName(), ipi);
		
		// run() catches every exception, so failures only arrive here through getLastException.
		// Rethrowing lets getDualId retry.
		EngineRuntimeException ert =  ipi.getLastException();
		if (ert != null)
		{
			throw ert;
		}
		
		return ipi.getDualId();
    }
    
    
    /**
     * Performs the insert in its own local transaction, committed or rolled back in run's finally
     * block. The new pair goes only to the call's MigrationTransactionListener, not to the shared
     * cache.
     */
    static class IndexPairsInsert implements PrivilegedExceptionAction
    {
    	private Id dualId;
    	private Id verityId;
    	private Id cascadeId;
    	private String key;
    	private Id mObjectStoreId;
		private EngineRuntimeException ert = null;

    	
    	IndexPairsInsert(Id objectStoreId, Id verityId, Id cascadeId, String key)
    	{
    		this.verityId = verityId;
    		this.cascadeId = cascadeId;
    		this.key = key;
    		mObjectStoreId = objectStoreId;
    	}
    	
    	public Id getDualId()
    	{
    		// Null whenever an exception was recorded, even though dualId was already assigned.
    		return (ert == null) ? dualId : null;
    	}
    	
    	
    	public EngineRuntimeException getLastException()
    	{
    		return ert;
    	}
   	
    	
    	@Override
    	public Object run() 
    	{	
			DBContext dbCtx = null;
			DBStatementInsert stmt = null; 
			
    		try
    		{
    			dbCtx = CallState.getCallContext().beginLocalTransaction(mObjectStoreId);
    			
    			//
    			// Create the new dual_id
    			//
    			dualId = Id.createId();
    			
				//
				// Do the DB update.
				//
    		    ert = null;
    			stmt = new DBStatementInsert(dbCtx);
    			stmt.setTableName(INDEX_PAIRS_TABLE);
        		stmt.addInsertValue("dual_id", dualId);
        		stmt.addInsertValue("verity_id", verityId);
        		stmt.addInsertValue("cascade_id", cascadeId);
				
				stmt.execute();
				
    		    //
    		    // Get the MigrationTransactionListener for this transaction,
    		    //
    		    MigrationTransactionListener listener = CallState.getCallContext().getExecutionValues().getMigrationListener();
    		    // One listener per call context. Every pair created during the call collects in
    		    // the same transient cache.
    		    if (listener == null)
    		    {
    				//
    				// Register transaction listener. This will be called back at the end of the transaction if it finishes successfully
    				// so the entry can be put in the cache. This is necessary because the index pairs records are part of the same
    				// transaction that creates documents and we don't want to have other threads see the entries until the whole transaction
    				// committs to the DB.
    				//
    				listener = new MigrationTransactionListener(mObjectStoreId);
        		    CallState.getCallContext().registerTransactionListener(listener, dbCtx);
        		    CallState.getCallContext().getExecutionValues().setMigrationListener(listener);
    		    }

    		    //
    		    // Put the dual id in the transient cache. This one will hold Ids for the current transaction
    		    // until the listener moves them to the global cache on commit.
    		    //
		    	listener.putDualId(key, dualId, verityId, cascadeId);
    		}
    		catch(Exception e)
    		{
    			// Non-engine exceptions are wrapped, so callers only handle
    			// EngineRuntimeException.
    			if (e instanceof EngineRuntimeException)
    			{
    				ert = (EngineRuntimeException) e;
    			}
    			else
    			{
    				ert = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    			}
    		}
    		finally
    		{
	            // Each cleanup step has its own try, so a failed close cannot skip the
	            // commit/rollback or the context close. Close failures are only traced; a failed
	            // commit sets ert.
	            try
        		{
	                if (stmt != null)
	                {
	    				stmt.close();
	    				stmt = null;
	                }
        		}
        		catch (Exception e)
        		{
        			if (logger.isDetailTraceEnabled())
        			{
        				logger.traceDetail(Exceptions.printStackTrace(e));
        			}
        		}
        		
        		//
        		// Commit or rollback
        		//
        		try
        		{
        			if (dbCtx != null) 
        			{
    					// Commits only when no exception was recorded during the insert and
    					// listener steps.
    					if (ert == null)
    					{
    						//
    						// Commit the cxn.
    						//
    						dbCtx.commitConnection();
    					}
    					else
    					{
    						// Clean up
    						dbCtx.rollbackConnection();
    					}
        			}
        		}
        		catch (Exception e)
        		{
        			if (ert == null)
        			{
        				ert = (e instanceof EngineRuntimeException) ? (EngineRuntimeException) e
        					: new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        			}
        			if (logger.isDetailTraceEnabled())
        			{
        				logger.traceDetail(Exceptions.printStackTrace(e));
        			}
        		}
        	
        		//
        		// Close it.
        		//
            	try
            	{
            		if (dbCtx != null)
            		{
            			dbCtx.close();
            			dbCtx = null;
            		}
            	}
            	catch (Exception e)
            	{
            		if (logger.isDetailTraceEnabled())
        			{
        				logger.traceDetail(Exceptions.printStackTrace(e));
        			}
            	}
    		}

    		// The dual id on success; null if ert is set.
    		return getDualId();
    	}
    }    
}
