package com.fentanix.engine.content;

import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAdvancedStorageAreaImpl;
import com.fentanix.apiimpl.core.DatabaseStorageAreaImpl;
import com.fentanix.apiimpl.core.FileStorageAreaImpl;
import com.fentanix.apiimpl.core.FixedStorageAreaImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per object store snapshot of storage areas and their content areas, tagged with the storage area
 * epoch read from DDState when it was built. Shared instances stay in saCachesByObjStoreId until
 * flushCache removes them.
 */
public class StorageAreaCache
{
	/** The logger */
	private static Logger logger = Logger.getLogger(StorageAreaCache.class,
			SubSystem.ContentStorage);

	/** The cache epoch */
	private int saCacheEpochId = 0;

	/** The cache by os Id */
	private static volatile Map<Id, StorageAreaCache> saCachesByObjStoreId =
			new ConcurrentHashMap<Id, StorageAreaCache>();

	/** The sa for each id map */
	private HashMap saByObjId = null;

	/** The storage area set */
	private StorageAreaSet saSet = null;

	/** A content area for each id map */
	private Map<Id, BaseContentArea> caBySaId = null;

	/**
	 * @param objectStoreId
	 * @return StorageAreaCache
	 */
	public static StorageAreaCache getStorageAreaCacheForObjectStore(Id objectStoreId)
	{
		// Get cache
		StorageAreaCache sac = null;

		if (saCachesByObjStoreId != null)
		{
			// The hit path needs no lock. Only a miss takes the class lock.
			sac = saCachesByObjStoreId.get(objectStoreId);
		}

		if (sac == null)
		{
			// Rebuilds and flushes serialize on the class lock, so a flush never removes an entry
			// while it is being put. The map is not checked again inside the lock, so callers that
			// miss together each build their own cache.
			synchronized (StorageAreaCache.class)
			{
				long startTime = 0;

				if (logger.isSummaryTraceEnabled())
				{
					startTime = System.currentTimeMillis();

					logger.traceSummary("Rebuilding StorageAreaCache for objectstore: "
							+ objectStoreId);
				}

				// Call the rebuild routine

				// Disable security checking for all fetches
				boolean saveSecurityDisabled =
						CallState.getCallContext().isSecurityCheckingDisabled();
				// Cache contents must not depend on the rights of whichever caller happens to
				// miss. The saved setting is restored in finally, even when a fetch fails.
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
					stmt.addSQL("select storage_area_epoch from "
							+ stmt.getQualifiedDBObjectName("DDState"));

					res = stmt.execute();

					// Read epoch from row
					int newEpochId = -1;

					// If DDState has no row, the epoch stays -1. The epoch is read before the
					// areas, so a change made during the rebuild leaves this cache with an older
					// epoch that a later flush with the newer epoch still removes.
					if (res.nextRow())
					{
						newEpochId = res.getInt(0);
					}

					// Build cache
					sac = new StorageAreaCache();

					// Set epoch
					sac.saCacheEpochId = newEpochId;

					// Rebuild data
					sac.rebuildStorageAreaData(os);

					// Put the cache in the global collection (not if transient)
					if (!CallState.getCallContext().isInDistributedTransaction())
					{
						// A cache built inside a distributed transaction goes only to this caller
						// and is never shared, so the next caller rebuilds.
						saCachesByObjStoreId.put(objectStoreId, sac);

						if (logger.isSummaryTraceEnabled())
						{
							logger.traceSummary("StorageAreaCache rebuilt for objectstore: "
									+ objectStoreId + "; Epoch: " + sac.saCacheEpochId + " in "
									+ (System.currentTimeMillis() - startTime) + "(ms)");
						}
					}
					else
					{
						if (logger.isSummaryTraceEnabled())
						{
							logger.traceSummary("Transient StorageAreaCache rebuilt for objectstore: "
									+ objectStoreId + "; Epoch: " + sac.saCacheEpochId + " in "
									+ (System.currentTimeMillis() - startTime) + "(ms)");
						}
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
		}
		else
		{
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Using existing StorageAreaCache for objectstore: "
						+ objectStoreId + "; Epoch: " + sac.saCacheEpochId);
			}
		}

		return sac;
	}

	/**
	 * Get the StorageAreaSet for this obj store
	 * 
	 * @return StorageAreaSet
	 */
	public StorageAreaSet getStorageAreaSet()
	{
		return saSet;
	}

	public List getContentAreaList()
	{
		// Create a list to hold results
		List list = new ArrayList();

		// Returns a copy, which is empty rather than null when nothing is cached.
		if (caBySaId != null)
		{
			// Add contents to list
			list.addAll(caBySaId.values());
		}

		return list;
	}

	/**
	 * @param saId
	 * @return StorageArea
	 */
	public StorageAreaImpl getStorageArea(Id saId)
	{
		StorageAreaImpl sa = null;

		if (saByObjId != null)
		{
			sa = (StorageAreaImpl) saByObjId.get(saId);
		}

		return sa;
	}

	/**
	 * @param os
	 */
	private synchronized void rebuildStorageAreaData(ObjectStore os)
	{
		// Build list
		saByObjId = new HashMap();
		// A content area that fails to construct is left out of caBySaId while its storage area
		// stays in saByObjId, so getContentArea tries to create it again on demand.
		caBySaId = new ConcurrentHashMap();

		saSet =
				(StorageAreaSet) os.fetchProperty("StorageAreas", null).getIndependentObjectSetValue();

		if (saSet != null)
		{
			Iterator it = saSet.iterator();

			while (it.hasNext())
			{
				StorageAreaImpl saImpl = (StorageAreaImpl) it.next();

				saByObjId.put(saImpl.getObjectId(), saImpl);

				BaseContentArea ca = createContentArea(saImpl);

				if (ca != null)
				{
					caBySaId.put(saImpl.getObjectId(), ca);
				}
			}
		}
	}

	/**
	 * Add new storage area to cache
	 * 
	 * @param saImpl
	 * @param ca
	 */
	public synchronized void addStorageAreaToCache(StorageAreaImpl saImpl, BaseContentArea ca)
	{
		// Replaces any entry with the same Id. Both maps exist on every cache built by
		// getStorageAreaCacheForObjectStore.
		saByObjId.put(saImpl.getObjectId(), saImpl);
		caBySaId.put(saImpl.getObjectId(), ca);
	}

	/**
	 * @return int
	 */
	public int getEpochId()
	{
		return saCacheEpochId;
	}

	/**
	 * @param sa
	 * @return ContentArea
	 */
	private BaseContentArea createContentArea(StorageAreaImpl sa)
	{
		// Returns null for a null area, an unrecognised subclass, or a constructor that throws.
		// Failures are logged and never thrown to the caller.
		BaseContentArea ca = null;
		if (null != sa)
		{
			try
			{
				if (sa instanceof DatabaseStorageAreaImpl)
				{
					ca = new DatabaseContentArea((DatabaseStorageAreaImpl) sa);
				}
				else if (sa instanceof FileStorageAreaImpl)
				{
					ca = new FileContentArea((FileStorageAreaImpl) sa);
				}
				else if (sa instanceof FixedStorageAreaImpl)
				{
					ca = new FixedContentArea((FixedStorageAreaImpl) sa);
				}
				else if (sa instanceof CmAdvancedStorageAreaImpl)
				{
					ca = new AdvancedContentArea((CmAdvancedStorageAreaImpl) sa);
				}
				else
				{

					// Unrecognized class.
					EngineRuntimeException e =
							new EngineRuntimeException(
									ExceptionCode.CONTENT_SA_UNKNOWN_CLASS,
									sa.getClass().getName());
					logger.logError(e);
				}

			}
			catch (Exception e)
			{
				ca = null;

				EngineRuntimeException ex =
						new EngineRuntimeException(e,
								ExceptionCode.CONTENT_SA_UNKNOWN_CLASS,
								new Object[] { sa.getClass().getName() }, // ExceptionParamCode
								ExceptionContext.CONTENT_CONTENT_AREA_INIT,
								new Object[] { sa.get_Id() } // ExceptionContext
						);
				logger.logError(ex);
			}
		}
		return ca;
	}

	public synchronized DatabaseStorageAreaImpl getDefaultDatabaseStorageArea()
	{
		DatabaseStorageAreaImpl dbSaImp = null;

		if (this.saByObjId != null)
		{
			// HashMap order is unspecified, so if several database areas qualify, which one is
			// returned is not fixed. Returns null when none qualifies.
			Iterator iter = this.saByObjId.keySet().iterator();

			while (iter.hasNext())
			{
				Id id = (Id) iter.next();

				StorageAreaImpl sa = (StorageAreaImpl) this.saByObjId.get(id);

				if (sa instanceof DatabaseStorageAreaImpl)
				{
					// The default database storage area has no JNDI data sources of its own
					String jndiName = sa.getProperties().getStringValue("JNDIDataSource");
					String jndiXaName = sa.getProperties().getStringValue("JNDIXADataSource");

					if ((jndiName == null) && (jndiXaName == null))
					{
						dbSaImp = (DatabaseStorageAreaImpl) sa;
						return dbSaImp;
					}
				}
			}//end iteration
		}//end has cache
		return dbSaImp;
	}// end getDefaultDatabaseStorageArea

	/**
	 * @param saId
	 * @return ContentArea
	 */
	public BaseContentArea getContentArea(Id saId)
	{
		BaseContentArea ca = null;

		if (caBySaId != null)
		{
			ca = caBySaId.get(saId);
		}

		if (ca == null)
		{
			//content area does not exist in cache, create new one
			StorageAreaImpl sa = this.getStorageArea(saId);

			// Null when saId is not a known storage area or its content area cannot be built, and
			// nothing is cached in that case.
			ca = createContentArea(sa);

			if (ca != null)
			{
				//create the content area map if there is none yet
				if (caBySaId == null)
				{
					caBySaId = new ConcurrentHashMap();
				}

				//doublecheck
				if (!caBySaId.containsKey(saId))
				{
					caBySaId.put(saId, ca);
				}

				// Returns whatever instance the map holds, which may be one stored by another
				// caller.
				ca = caBySaId.get(saId);
			}
		}

		return ca;
	}

	/**
	 * @param saId
	 * @return StorageArea
	 */
	public StorageAreaImpl getStorageAreaByIndexAreaId(Id saId)
	{
		StorageAreaImpl sa = null;

		if (saSet != null)
		{
			// Linear scan that returns the first area whose internal index area Id equals saId.
			// Areas without one are skipped.
			Iterator iter = saSet.iterator();

			while (iter.hasNext())
			{
				StorageAreaImpl candidate = (StorageAreaImpl) iter.next();

				Id iaId = candidate.getInternalIndexAreaId();

				if (iaId != null)
				{
					if (iaId.equals(saId))
					{
						sa = candidate;
						break;
					}
				}
			}
		}

		return sa;
	}

	/**
	 * @param objectStoreId
	 * @param epochId
	 */
	public static void flushCache(Id objectStoreId, int epochId)
	{
		if (saCachesByObjStoreId != null)
		{
			// Example: a cache at epoch 5 is kept for a flush epoch of 4 or 5 and removed for 6 or
			// -1. Removal only drops the entry, and the next lookup rebuilds it.
			synchronized (StorageAreaCache.class)
			{
				// Get cache
				StorageAreaCache sac = saCachesByObjStoreId.get(objectStoreId);

				// If found, check whether we must refresh
				if (sac != null)
				{
					// Note: an epoch ID of -1 always flushes the cache
					if (!((sac.getEpochId() < epochId) || (epochId == -1)))
					{
						if (logger.isDetailTraceEnabled())
						{
							logger.traceDetail("StorageAreaCache.flushCache: Not flushing cache for object store: "
									+ objectStoreId
									+ "; sacEpoch="
									+ sac.getEpochId()
									+ "; flushEpochId=" + epochId);
						}

						return;
					}

					// Must reload
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("StorageAreaCache.flushCache: Cache flushed for object store: "
								+ objectStoreId
								+ "; sacEpoch="
								+ sac.getEpochId()
								+ "; flushEpochId=" + epochId
							);
					}

					// Remove storage area cache from global repository
					saCachesByObjStoreId.remove(objectStoreId);
				}
				else
				{
					// No cache, nothing to flush
					if (logger.isDetailTraceEnabled())
					{
						logger.traceDetail("StorageAreaCache.flushCache: No cache for objectstore: "
								+ objectStoreId + "; flushEpochId=" + epochId);
					}

				}
			}
		}

	}
}
