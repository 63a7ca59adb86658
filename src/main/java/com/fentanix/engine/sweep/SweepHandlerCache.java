package com.fentanix.engine.sweep;

import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.sweep.handler.SweepHandler;
import com.fentanix.engine.sweep.handler.SweepHandlerBase;
import com.fentanix.engine.sweep.handler.SweepHandlerFactory;
import com.fentanix.engine.sweep.handler.SweepHandlerSemaphore;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.LinkedList;

/** This is a cache of initialized handlers. Each handler has a reference to an 
 * initialized policy. When a handler is no longer needed, it is added to the 
 * appropriate cache based on a unique policy+uss# identifier and an epoch id. */
public class SweepHandlerCache
{

	//==================================================================================================================
	// CLASS ATTRIBUTES
	
	private static Logger logger = Logger.getLogger(SweepHandlerCache.class, SubSystem.SweepFramework);
	
	//==================================================================================================================
	// INSTANCE ATTRIBUTES

	// a lock object, only access the hashMap and cacheEpochId under this lock
	private String hashMapLock = "$SweepHandlerCacheLock";
	
	// this is the cache, key = policyname (id + uss#), value = list of handlers for this policy prototype
	private HashMap byPolicy = new HashMap();
		
	// reference number to indicate if a handler is out of date. cache entires will match current cacheEpochId. 
	private int cacheEpochId = 1; 
	
	//==================================================================================================================
	// CONSTRUCTOR
	
	/** Create an empty SweepHandlerCache. */
	public SweepHandlerCache()
	{
	}

	//==================================================================================================================
	// PUBLIC METHODS
	
	/** Be sure to call this method whenever the GCD[0] is updated so
	 * cached handlers will be discarded and not returned to the cache's 
	 * free list. */
	public synchronized void gcdChange()
	{
		synchronized(hashMapLock)
		{
			// Raising the epoch makes every handler already handed out fail the epoch check when
			// returned. Replacing the map drops the idle ones.
			cacheEpochId++;
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("SweepHandlerCache.gcdChange, new epoch=" + cacheEpochId);
			
			// free up all previously initialized handlers
			byPolicy = new HashMap();
		}
	}
	
	/** Get a handler instance out of the cache. In the event that the cache 
	 * is empty, the factory will be called to initialize a handler instance. */
	public SweepHandler getHandler(ObjectStoreCache osc, Object policy, SweepExecutor executor, boolean useNullSweepHandler, SweepConfiguration config) 
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("SweepHandlerCache.getHandler");
		
		String policyName = getPolicyKey(policy);					// unique id,uss# identifier for this policy
		SweepHandlerBase h = null;
		int epochId = -1;
		
		// try to find an initialized handler for this policyname
		synchronized(hashMapLock)
		{
			// The epoch is read under the lock so that a new handler is stamped with the epoch in
			// force at lookup time. If gcdChange runs before the handler comes back, the stamps no
			// longer match and the handler is discarded on return.
			epochId = cacheEpochId;									// epoch id must always be captured in this reliable, non-volatile manner
			LinkedList handlers = (LinkedList) byPolicy.get(policyName);
			
			// if there is no list created for this policyname, create it and add it to the cache	
			if (handlers == null)
			{
				handlers = new LinkedList();
				// The empty list is registered here because _returnHandler only caches into an
				// existing list. Without it, the first handler created for a key could never be
				// reused.
				byPolicy.put(policyName, handlers);
				if (lg)
					logger.traceDetail("added empty handlers list for " + policyName);
			}
			
			// use this list of handlers to find a valid one
			if (handlers.size() > 0)
			{
				// removeLast here is paired with addFirst on return, so the list works as a queue.
				// The handler returned earliest is the first to be reused.
				h = (SweepHandlerBase) handlers.removeLast();
				if (lg)
					logger.traceDetail("extracted handler instance from the cache");
				
				// don't use this handler if it was allocated from an expired epoch
				if (h.getCacheEpochId() != cacheEpochId)
				{
					if (lg)
						logger.traceDetail("handler epochId doesn't match cache, allocate new");
					h = null;
				}
			}
		}
		
		// if we still don't have a handler, allocate a new one
		if (h==null)
		{
			h = SweepHandlerFactory.getHandler(policy, useNullSweepHandler, config);
			// The handler is initialized with the captured epochId rather than a fresh read of
			// cacheEpochId. That keeps its stamp consistent with the lookup above.
			h.initialize(epochId, policyName, (EngineObjectImpl) policy, osc);
			h.setIdentity((EngineObjectImpl)policy);
			if (lg)
				logger.traceDetail("created a new handler instance");
		}
		
		// otherwise, we have a handler, validate it
		else
			h.validateIdentity((EngineObjectImpl)policy, policyName);
		
		// does this handler implement tight control of access within a single JVM? If so, we need to 
		// obtain a semaphore, if successful, use this handler, if not successful, return it to the cache and return null
		SweepHandlerSemaphore semaphore = h.getHandlerSemaphore();
		if (semaphore != null)
		{
			if (lg)
				logger.traceDetail("attempt to obtain semaphore");
			
			// obtainNoWait does not block. On failure the handler goes back to the cache and null
			// is returned, so every caller must handle a null handler.
			if (!semaphore.obtainNoWait(executor))
			{
				// couldn't accquire, return null
				returnHandler(h);
				return null;
			}
			if (lg)
				logger.traceDetail("obtained semaphore");
		}
		
		// return the handler
		return h;
	}
	
	/** When we are done with a handler, we return it to the cache. */
	public void returnHandler(SweepHandler h)
	{
		// Nothing is released here. This form suits a handler whose semaphore was never obtained,
		// as on the failed obtainNoWait path.
		_returnHandler(h,null,false);
	}
	
	/** When we are done with a handler, we return it to the cache. */
	public void returnHandler(SweepHandler h, SweepExecutor executor)
	{
		// The semaphore is released before the handler is offered back to the cache.
		_returnHandler(h,executor,true);
	}
	
	/** When we are done with a handler, we return it to the cache. */
	private void _returnHandler(SweepHandler h, SweepExecutor executor, boolean release)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("SweepHandlerCache.returnHandler");
		
		// release the semaphore if needed
		if (release)
			releaseHandler(h, executor);
		
		SweepHandlerBase hb = (SweepHandlerBase) h;
		String policyName = hb.getPolicyKey();
		
		// synchronize and access the hashmap
		synchronized(hashMapLock)
		{
			// discard handlers that are now expired
            if (hb.getCacheEpochId() != cacheEpochId)
            {
            	if (lg)
            		logger.traceDetail("the handlers epochId " + hb.getCacheEpochId() + " doesn't match the cache " + cacheEpochId + ", handler discarded");
            }
            
            // not expired
            else
            {
    			// return the handler when returning, always add to the front of the list
            	LinkedList handlers = (LinkedList) byPolicy.get(policyName);
            	// The list is null after flushPolicy removed this key or gcdChange replaced the
            	// map. In that case the returned handler is simply dropped.
            	if (handlers != null)	{
        			handlers.addFirst(h);
        			if (lg)
        				logger.traceDetail("returned handler to cache, policyName=" + policyName);
            	}
            }
		}
	}
	
	/** Release the handler semaphore if needed. */
	public void releaseHandler(SweepHandler h, SweepExecutor executor)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("SweepHandlerCache.releaseHandler");
		
		// release the semaphore if needed
		SweepHandlerBase hb = (SweepHandlerBase) h;
		SweepHandlerSemaphore semaphore = hb.getHandlerSemaphore();
		if (semaphore != null)
		{
			semaphore.release(executor);
			if (lg)
				logger.traceDetail("released the semaphore");
		}
	}
		
	/** Remove all handlers for this policy */
	public void flushPolicy(Object policy)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg)
			logger.traceDetail("SweepHandlerCache.flushPolicy");
		
		String policyName = getPolicyKey(policy);					// unique id,uss# identifier for this policy
		
		synchronized(hashMapLock)
		{
			if (lg)
			{
				LinkedList handlers = (LinkedList) byPolicy.get(policyName);
				if (handlers != null)
					logger.traceDetail(handlers.size() + " handlers to be removed for policy: " + policyName);
				else
					logger.traceDetail("zero handlers for policy: " + policyName);
			}
				
			// remove the handler list from the byPolicy
			byPolicy.remove(policyName);
			
			// This runs only when detail trace is on. It reads the map again under the same lock,
			// right after the remove.
			if (lg)
			{
				// warn if still in cache after removal
				LinkedList handlers = (LinkedList) byPolicy.get(policyName);
				if (handlers != null)
					logger.warn("FAILED to remove handlers from cache for policy: " + policyName);
			}
		}
	}
	
	//==================================================================================================================
	// PRIVATE METHODS
	
	/** Generate the key we use on the handler cache. */
	private String getPolicyKey(Object policy)
	{
		EngineObjectImpl engObj = (EngineObjectImpl) policy;
		// The key is the Id text followed by the update sequence number, e.g. USN 7 appends "7".
		// An updated policy gets a new key, so handlers built for the older version are never
		// looked up again.
		String policyName = engObj.getProperties().getIdValue("Id").toString() + engObj.getUpdateSequenceNumber();
		if (logger.isDetailTraceEnabled())
			logger.traceDetail("policyName=" + policyName);
		return policyName;
	}
}
