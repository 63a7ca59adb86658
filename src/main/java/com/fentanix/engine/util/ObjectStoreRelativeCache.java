package com.fentanix.engine.util;

import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.concurrent.ConcurrentHashMap;

/**
 * this class provides a template for the implementation of small caches
 * that are segmented by object store.  In some cases, this is the best
 * way to organize caches such that certain conditions are met, such
 * as having security checking disabled, or being part of transactions
 * that might be rolled back.<ul>
 * <li> Security checking is disabled to avoid the need to put a security check
 * into the getObject() code, verify that the caller has access to the cached object,
 * and then maintain that check at lookup
 * <li> Caches are segmented by object store in order to provide a mechanism for
 * flushing them appropriately to maintain consistency when changes are
 * made through to an object store.
 * <li> This class maintains an epoch scheme by which clearing of stale cache
 * entries can be done.  This is useful for cases in which the cache entries
 * are held locally on application servers and elsewhere in the cluster.
 * </ul>
 */
public abstract class ObjectStoreRelativeCache<K,V>
{
	private Id objStoreId;
	
	private Object currentEpoch;
	
	private ConcurrentHashMap<K,V> cacheEntries = new ConcurrentHashMap<K,V>();
	
	/**
	 * get the object at the cache index
	 * @param key the key identifying the cached object
	 */
	protected final V getObject(K key)
	{
		V entry = cacheEntries.get(key);
		if (entry == null)
		{
			// disable DB access security checking
			boolean wasDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
			CallState.getCallContext().setSecurityCheckingDisabled(true);
			try {
				entry = fetchMissingObject(key);
				if (entry != null)
				{
					addObject(key, entry);
				}
			} finally
			{
				// restore security checking
				CallState.getCallContext().setSecurityCheckingDisabled(wasDisabled);
			}
		}
		
		return entry;
	}
	
	/**
	 * implementation of method to fetch a cache entry.
	 * This class will handle disabling DB security checking while this
	 * method is invoked, but the implementation does not have to worry
	 * about that.
	 */
	protected abstract V fetchMissingObject(K key);
	
	/**
	 * optional method to support epoch-based cache flushing
	 */
	protected Object getCurrentEpoch()
	{
		return null;
	}
	
	/**
	 * indicates special management of objects according to
	 * transaction state
	 */
	protected boolean isTransactionSensitive()
	{
		return false;
	}
	
	/**
	 * compare the current epoch with the passed epoch and flush the
	 * cache if a change has taken place.
	 * @param newEpoch the value upon which cache flushing decisions
	 * should be made.  If the value is different than the current value
	 * of "epoch" for this cache, then the cache is flushed, and
	 * and the passed epoch is set as this cache's current epoch
	 * @return true if the cache was flushed, false if not
	 */
	protected boolean flushIfStale(Object newEpoch)
	{
		// return false to indicate the cache was not flushed
		// if the epoch has not changed
		if (currentEpoch != null && currentEpoch.equals(newEpoch))
			return false;
	
		// epochs have different values or the current epoch is not initialized
		// so flush the cache and return true
		cacheEntries.clear();
		currentEpoch = newEpoch;
		return true;
	}
	
	/**
	 * add an object to the cache
	 * @param key the key identifying the object
	 * @param entry the object to cache
	 * @return true if the passed object is added to the cache
	 */
	protected boolean addObject(K key, V entry)
	{
		if (CallState.getCallContext().isInDistributedTransaction() &&
				isTransactionSensitive())
		{
			// do not add the value to the cache in this case
			return false;
		}
		
		cacheEntries.put(key, entry);
		return true;
	}
	/**
	 * constructor which also automatically retrieves the current
	 * epoch value
	 */
	public ObjectStoreRelativeCache(Id objStoreId)
	{
		this.objStoreId = objStoreId;
		this.currentEpoch = getCurrentEpoch();
	}
	
	/**
	 * get the id of the object store associated with this
	 * cache manager
	 */
	protected final Id getObjectStoreId()
	{
		return objStoreId;
	}
	
	/*
	 * convenience method to get the DB context for the object
	 * store associated with this cache
	 */
	protected final DBContext getDBContext()
	{
		return CallState.getCallContext().getDBContext(objStoreId);
	}
	
	/**
	 * convenience method to get the metadata cache for the object
	 * store associated with this object
	 */
	protected final ObjectStoreCache getObjectStoreCache()
	{
		return ObjectStoreCache.getObjectStoreCache(objStoreId);
	}
	
	/**
	 * return a public API ObjectStore instance for the object store associated with this
	 * cache
	 */
	protected final ObjectStore getObjectStore()
	{
		Domain d = CallState.getCallContext().getDomain();
		return Factory.ObjectStore.getInstance(d, objStoreId);
	}
}
