package com.fentanix.engine.content;

import com.fentanix.api.collection.StoragePolicySet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per object store map of storage policies, tagged with the storage policy epoch from DDState. It
 * follows the same epoch and flush rules as StorageAreaCache but takes no class lock.
 */
public class StoragePolicyCache
{
	/** The logger */
	private static Logger logger = Logger.getLogger(StoragePolicyCache.class,
			SubSystem.ContentStorage);

	/** The sp cache epoch */
	private int spCacheEpochId = 0;

	/** The cache by os Id */
	private static ConcurrentHashMap<Id, StoragePolicyCache> spCachesByObjStoreId =
			new ConcurrentHashMap<Id, StoragePolicyCache>();

	/** The sp for each id map */
	private HashMap spByObjId = null;

	/**
	 * @param objectStoreId
	 * @return StoragePolicyCache
	 */
	public static StoragePolicyCache getStoragePolicyCacheForObjectStore(Id objectStoreId)
	{
		// Get cache
		StoragePolicyCache spc = null;

		if (spCachesByObjStoreId != null)
		{
			spc = spCachesByObjStoreId.get(objectStoreId);
		}

		// No lock is taken, so callers that miss together each build a cache and the last put
		// wins.
		if (spc == null)
		{
			// Call the rebuild routine

			// Disable security checking for all fetches
			boolean saveSecurityDisabled =
					CallState.getCallContext().isSecurityCheckingDisabled();
			// Cache contents must not depend on the caller's rights. The saved setting is restored
			// in finally.
			CallState.getCallContext().setSecurityCheckingDisabled(true);

			DBStatement stmt = null;
			DBResult res = null;

			try
			{
				// Get the domain
				Domain d = CallState.getCallContext().getDomain();

				// Get Object Store
				ObjectStore os = Factory.ObjectStore.getInstance(d, objectStoreId);

				// Get a DB context
				DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

				stmt = new DBStatement(dbContext);

				// Get the new epoch
				stmt.addSQL("select storage_policy_epoch from "
						+ stmt.getQualifiedDBObjectName("DDState"));

				res = stmt.execute();

				// Read epoch from row
				int newEpochId = -1;

				// If DDState has no row, the epoch stays -1.
				if (res.nextRow())
				{
					newEpochId = res.getInt(0);
				}

				// Build cache
				spc = new StoragePolicyCache();

				// Set epoch
				spc.spCacheEpochId = newEpochId;

				// Rebuild data
				spc.rebuildStoragePolicyData(os);

				// Put the cache in the global collection (not if transient)
				if (!CallState.getCallContext().isInDistributedTransaction())
				{
					// A cache built inside a distributed transaction goes only to this caller and
					// is never shared.
					spCachesByObjStoreId.put(objectStoreId, spc);
				}
			}
			finally
			{
				// Reset security checking
				CallState.getCallContext().setSecurityCheckingDisabled(saveSecurityDisabled);

				if (res != null)
				{
					res.close();
				}

				if (stmt != null)
				{
					stmt.close();
				}
			}
		}

		return spc;
	}

	/**
	 * @param spId
	 * @return StoragePolicyImpl
	 */
	public StoragePolicyImpl getStoragePolicy(Id spId)
	{
		StoragePolicyImpl sp = null;

		if (spByObjId != null)
		{
			sp = (StoragePolicyImpl) spByObjId.get(spId);
		}

		return sp;
	}

	/**
	 * @param os
	 */
	private void rebuildStoragePolicyData(ObjectStore os)
	{
		// Build list
		spByObjId = new HashMap();

		StoragePolicySet spSet =
				(StoragePolicySet) os.fetchProperty("StoragePolicies", null)
						.getIndependentObjectSetValue();

		if (spSet != null)
		{
			Iterator it = spSet.iterator();

			while (it.hasNext())
			{
				StoragePolicyImpl spImpl = (StoragePolicyImpl) it.next();

				// Each policy's filter is compiled before the policy can be reached through
				// getStoragePolicy.
				ContentStorage.compileFilter(spImpl);

				spByObjId.put(spImpl.getObjectId(), spImpl);
			}
		}
	}

	/**
	 * @return int
	 */
	public int getEpochId()
	{
		return spCacheEpochId;
	}

	/**
	 * flush the storage policy cache for the specified object store if the current epoch id of the cached information is older than
	 * the passed in epochId.
	 * 
	 * @param objectStoreId
	 *            the object store id of object store to flush from cache
	 * @param epochId
	 *            the epoch id for the object store
	 */
	public static void flushCache(Id objectStoreId, int epochId)
	{
		// Example: a cached epoch of 5 is removed by a flush epoch of 6 or -1 and kept for 5 or
		// lower. This check is not synchronized with a concurrent rebuild.
		if (spCachesByObjStoreId != null)
		{
			// Get cache
			StoragePolicyCache spc = spCachesByObjStoreId.get(objectStoreId);

			// If not cached, there is nothing to flush
			if (spc == null)
			{
				return;
			}

			// Check epoch id of cache, if older then flush
			// Note: an epoch ID of -1 always flushes the cache
			if ((spc.getEpochId() < epochId) || (epochId == -1))
			{
				// must reload
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Storage Policy cache flushed for object store: "
							+ objectStoreId);
				}

				// remove storage policy cache from global storage policy cache map
				spCachesByObjStoreId.remove(objectStoreId);
			}
		}
	}
}
