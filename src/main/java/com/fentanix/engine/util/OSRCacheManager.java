package com.fentanix.engine.util;

import com.fentanix.api.util.Id;

import java.lang.reflect.Constructor;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ObjectStoreRelativeCache manager that segments caches by object store id.
 * This is a convenience class for keeping a set of caches, one for each
 * object store. 
 */
public class OSRCacheManager<K,V> {

	private ConcurrentHashMap	mapByObjectStoreId = new ConcurrentHashMap();
	
	private Constructor<ObjectStoreRelativeCache> constr;
	
	/**
	 * construct a new object store relative cache manager for a specific
	 * type of object store relative cache.  Example:
	 * OSRCacheManager<Integer, MyCachedObj> cm = new OSRCacheManager(MyCachedObj.Class);
	 * @param cls the class to use for caches that use the {@link ObjectStoreRelativeCache} class
	 * @see ObjectStoreRelativeCache
	 */
	public OSRCacheManager(Class cls)
	{
		try {
			constr = cls.getConstructor(new Class[] {Id.class});
		} catch (Throwable t)
		{
			throw new RuntimeException("Unexpected", t);
		}
	}
	
	/**
	 * lookup an object in the cache for the specified object store
	 * @param objStoreId id of the object store
	 * @param key the key identifying the object in the cache
	 * @return the object, if it exists in the cache
	 */
	public V getObject(Id objStoreId, K key)
	{
		ObjectStoreRelativeCache<K,V> cache = getCache(objStoreId);
		return cache.getObject(key);
	}
	
	/**
	 * get a cache specific to an object store, creating the cache if it
	 * does not yet exist
	 * @param objStoreId id of the object store
	 * @return the cache for the object store
	 */
	public ObjectStoreRelativeCache<K,V> getCache(Id objStoreId)
	{
		ObjectStoreRelativeCache<K,V> cache = (ObjectStoreRelativeCache<K,V>) mapByObjectStoreId.get(objStoreId);
		
		if (cache == null)
		{
			try {
				cache = constr.newInstance(objStoreId);
			} catch (Throwable t)
			{
				throw new RuntimeException("Unexpected", t);
			}
			
			Object o = mapByObjectStoreId.putIfAbsent(objStoreId, cache);
			if (null != o)
			{
				cache = (ObjectStoreRelativeCache<K,V>)o;
			}
		}
		
		return cache;
	}
	
	/**
	 * flush the cache for a particular object store if the epoch has changed.
	 * @param objStoreId  the object store upon which cache flush decisions should be made
	 * @param newEpoch The current epoch - if this value is different than the previous
	 * epoch, or no epoch has been set yet, then the cache is flushed
	 * @return true if the cache was flushed
	 */
	public boolean flushIfStale(Id objStoreId, Object newEpoch)
	{
		ObjectStoreRelativeCache<K,V> cache = (ObjectStoreRelativeCache<K,V>) mapByObjectStoreId.get(objStoreId);
		
		if (cache != null)
		{
			return cache.flushIfStale(newEpoch);
		}
		return false;
	}
	
	/**
	 * remove the specified object store cache
	 * @param objStoreId object store id to remove
	 */
	public void removeCache(Id objStoreId)
	{
		mapByObjectStoreId.remove(objStoreId);
	}
}
