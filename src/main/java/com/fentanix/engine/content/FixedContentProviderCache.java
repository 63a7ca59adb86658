/*
 * Keeps, for each domain context, a map from fixed content device id to a pool of
 * FixedContentProvider instances, so that callers reuse connected providers instead of building
 * one per request. getProvider finds or lazily builds the cache entry for a device, claims a slot
 * from the entry's optional in-use semaphore, and hands out a newly initialized, pooled or cloned
 * provider. releaseProvider returns the provider, frees the slot and trims idle extras. Two GCD
 * listeners drive invalidation: each cache compares the update sequence numbers of its cached
 * devices with the GCD, and a shared master listener detects site and content configuration
 * changes and pushes them into every context's cache. A slot claimed by getProvider is freed only
 * through releaseProvider, or when getProvider itself fails.
 */
package com.fentanix.engine.content;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.Meter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * FixedContentProvider cache that maintains at least one cached
 * provider for each known FixedContentDevice. The cached providers are PER
 * server and are used to derive new connections on a per-session basis to
 * minimize both connection establishment for each request and use of provider
 * specific connection resources.
 */
public class FixedContentProviderCache implements GCDListener
{
    private static final Logger logger = Logger.getLogger(FixedContentProviderCache.class,
    													  SubSystem.ContentStorage);

    /**
     * Default idle time, in seconds, after which a pooled provider beyond the preferred pool size
     * may be closed; used when the device sets no value, and converted to milliseconds in
     * getIdleTimeout.
     */
    private static long FCP_POOL_IDLE_TIMEOUT = 600;
    /**
     * Default number of idle providers kept per device when the device gives no preferred size.
     */
    private static int FCP_POOL_PREF_SIZE = 5;
    /**
     * Default wait, in seconds, for an in-use slot; applied when the device's maximum wait is
     * negative.
     */
    private static int FCP_POOL_CLAIM_TIMEOUT = 5;

    /**
     * Per-device cache entries keyed by device id; they are built lazily by getFCProviderCache and
     * dropped when a device is deleted or re-sequenced, when a first provider fails to initialize,
     * or on shutdown.
     */
    private ConcurrentHashMap<Id, FCPCacheInstance> instances = new ConcurrentHashMap<Id, FCPCacheInstance>();

    /**
     * One master listener is shared by all domain contexts and registered once with the master
     * context when the class loads; it fans site and content configuration changes out to each
     * context's cache.
     */
    private static MasterGCDListener masterGCDListener = new MasterGCDListener();

    static
    {
        GCD.addListener(DomainContext.getMaster(), masterGCDListener);
    }

    // -------------------------------------------------------------------------

    private FixedContentProviderCache()
    {
        // Registering makes ordinary GCD refreshes call gcdUpdated, which rechecks only update
        // sequence numbers; site and content configuration changes arrive through the master
        // listener instead. The map is still empty at this point, so the initial pass below finds
        // nothing to flush.
        GCDHelper.addListener(this);

        // Handle an initial update.
        gcdUpdated();
    }
    
    // We have to have this method in order to implement GCDListener.
    public void gcdUpdated()
    {
        // Plain refreshes pass false for both flags, so only deleted or re-sequenced devices are
        // flushed from here.
        onGCDUpdated(false,false);
    }

    /**
     * Reconciles the cached entries with the GCD in three passes. The first classifies each entry,
     * the second shuts down or keeps the providers of flagged devices and drops their entries, and
     * the third rebuilds entries for devices that still exist. A site change skips all of this and
     * shuts the whole cache down. An entry is flagged when its device is gone, when its sequence
     * number differs, or when the content configuration changed and its provider reports that it
     * depends on it.
     */
    private void onGCDUpdated(boolean siteChanged, boolean isContentConfigChanged)
    {
        logger.traceEnter();
        boolean islog = logger.isDetailTraceEnabled();

      	// NOTE: Synchronization of cached instances is handled by the underlying
        // ConcurrentHashMap class.

        // If the site has changed, then we'll just shutdown all of the providers
        // that we currently own. They will be rebuilt lazily...
        if (siteChanged)
        {
            logger.traceSummary("FixedContentProviderCache: Site has changed, " +
                                "shutting down all current Fixed Content Providers.");
            shutdown();
            return;
        }

        // Creating a map of the FCDs that have been updated so that we can notify
        // the provider if it has the capability to update itself.
        Map updatedFCDs = new HashMap();
        
        // Handle updates to FixedContentDevice instances.
        List deletedFCDs = new ArrayList();
        // deletedFCDs collects every device to flush. updatedFCDs holds the fresh GCD copy for
        // flagged devices that still exist and should get a rebuilt entry.
        for(FCPCacheInstance fcpi : instances.values())
        {
            FixedContentDevice cachedFcd = fcpi.getCachedFcd();
            FixedContentDevice fcdFromGcd = null;
            
            try
            {
                fcdFromGcd = fetchFCDfromGCD(cachedFcd.get_Id());
            }
            catch (EngineRuntimeException e)
            {
                // Only a not-found error counts as deletion. Any other error propagates and
                // abandons the whole pass; because removals happen only in the later loops, every
                // entry is left untouched.
                if (!e.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND))
                {
                    throw e;
                }
            }
            
            if (fcdFromGcd == null)
            {
                // The instance must have been deleted; flush the providers.
                logger.traceDetail("(handleGCDChanges) FCD has been deleted." +
                                   "  Flushing providers for " + 
                                   cachedFcd.get_DisplayName() + " USN=" + 
                                   cachedFcd.getUpdateSequenceNumber());

                deletedFCDs.add(cachedFcd);
            }
            else if (cachedFcd.getUpdateSequenceNumber().compareTo(
                         fcdFromGcd.getUpdateSequenceNumber()) != 0)
            {
                // The instance must have been updated.  Flush the providers and 
                // insert a new cache instance (lazy pull for new providers).
                logger.traceDetail("(handleGCDChanges) FCD has been updated." +
                                   "  Flushing providers for " + 
                                   cachedFcd.get_DisplayName() + " USN=" + 
                                   cachedFcd.getUpdateSequenceNumber());

                // A differing sequence number flags the device twice: it is flushed, and a new
                // entry is rebuilt from the fresh GCD copy.
                deletedFCDs.add(cachedFcd);
                updatedFCDs.put(fcdFromGcd.get_Id(), fcdFromGcd);
            }
            else
            {
                // The Content Config has changed; providers that depend on it
                // (capability 1014) are flushed and recreated.
                if(isContentConfigChanged)
                {
                    FixedContentProvider fcp = null;
                    try
                    {
	                    // Borrowing a provider claims an in-use slot. If the device is at its
	                    // limit and the wait times out, the error propagates and ends the pass.
	                    fcp = fcpi.getProvider();
	                    if (FixedContentProvider.CAPABILITY_SUPPORTED == fcp.capability(FixedContentProvider.CAPABILITY_DEPENDS_ON_CONTENT_CONFIGURATION))
	                    {
	                        logger.traceDetail("(handleGCDChanges) Content Config has been updated." +
	                                           "  Flushing providers for " + 
	                                           cachedFcd.get_DisplayName() + " USN=" + 
	                                           cachedFcd.getUpdateSequenceNumber());
	
	                        deletedFCDs.add(cachedFcd);
	                        updatedFCDs.put(fcdFromGcd.get_Id(), fcdFromGcd);
	                    }
                    }
                    finally
                    {
                        // Note:  Releasing the FCP to the pool is only required because
                        // we called getProvider() above.
                        if (fcp != null)
                        {
                            releaseProvider(fcp);
                        }
                    }
                }
            }
        }
        // Second pass. For each flagged device, a provider is borrowed to ask for its capabilities
        // and, unless that provider is kept, to run the individual shutdown after the idle pool
        // has been closed.
        Iterator iter = deletedFCDs.iterator();
        while(iter.hasNext())
        {
            FixedContentDevice fcd = (FixedContentDevice) iter.next();
            Id fcdId = fcd.get_Id();
            FixedContentProvider fcp = null;
            FCPCacheInstance providerCache = instances.get(fcdId);

            try
            {
                // Borrowing claims an in-use slot. If the claim or any step below fails, the error
                // is logged and the entry is still removed after the finally block.
                fcp = providerCache.getProvider();
                // Providers with capability 1015 that were updated are not shut down;
                // their connection info is updated below instead.
                boolean shouldShutdownFCP = true;
                // Only a device that still exists can keep its provider; a deleted device never
                // enters updatedFCDs, so its provider is always shut down.
                if( fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_CONNECTION_UPDATE) == FixedContentProvider.CAPABILITY_SUPPORTED)
                {
                    if(updatedFCDs.containsKey(fcdId))
                    {
                        shouldShutdownFCP = false;
                    }    
                }
                if(shouldShutdownFCP)
                {
                    if (islog)
                    {
                        logger.traceDetail("FixedContentProviderCache shutting down FCD " + 
                                           fcd.get_DisplayName() + " USN=" + 
                                           fcd.getUpdateSequenceNumber() + " using Provider " + 
                                           fcp);
                    }
                    
                    // Pooled providers get only a connection-level shutdown, and their failures
                    // are logged. The borrowed provider then gets the individual shutdown, and
                    // clearing fcp stops the finally block from pooling a provider that has been
                    // shut down.
                    releaseProvidersInPool(providerCache.getProviderPool(), true);
                    fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_INDIVIDUAL);
                    fcp = null;
                }
            }
            catch (Throwable t)
            {
                EngineRuntimeException ex = 
                    new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                               ExceptionContext.CONTENT_FCP_SHUTDOWN_FAILED,
                                               new Object[]{fcp});
                logger.logError(ex);
            }
            finally
            {
                // A kept provider goes back through releaseProvider while the old entry is still
                // mapped and its sequence number still matches, so it lands in the old entry's
                // pool just before that entry is removed.
                if(fcp != null)
                {
                    releaseProvider(fcp);
                }
            }
            // Remove this instance for garbage collection.
            // Lazy load will recreate it.
            instances.remove(fcdId);
        }

        // Now recreate the cache instances of the updated FCDs.
        Set updatedFCDSet = updatedFCDs.entrySet();
        // Third pass: each updated device gets a fresh entry built from its GCD copy, replacing
        // the one removed above.
        iter = updatedFCDSet.iterator();
        while(iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            FixedContentDevice fcd = (FixedContentDevice) entry.getValue();
            Id fcdId = fcd.get_Id();
            FCPCacheInstance fcpCache = new FCPCacheInstance(fcd);
            // Insert new cache instances here instead of in the loop above.
            instances.put(fcdId, fcpCache);
            // This is the new entry's first getProvider, so it creates, initializes and connects a
            // provider against the new device copy, and that provider becomes the entry's
            // firstFCP.
            FixedContentProvider fcp = fcpCache.getProvider();
            // Reinit a new instance
            if(fcp.capability(FixedContentProvider.CAPABILITY_SUPPORTS_CONNECTION_UPDATE) == FixedContentProvider.CAPABILITY_SUPPORTED)
            {
                fcp.updateConnectionInfo();
            }
            if (islog)
            {
                logger.traceDetail("FixedContentProviderCache updated FCD " + 
                        fcd.get_DisplayName() + " USN=" + 
                        fcd.getUpdateSequenceNumber() + " using Provider " + 
                        fcp);
            }
            // The provider goes into the new entry's pool, because its device copy carries the
            // same sequence number as the entry just inserted.
            releaseProvider(fcp);            
        }
    }

    /**
     * Returns the cache stored on the current domain context, creating and storing one on first
     * use; creating it also registers it as a GCD listener.
     */
    private static FixedContentProviderCache getInstance()
    {
    	DomainContext dctx = DomainContext.getCurrent();
        FixedContentProviderCache fcpc = dctx.getFixedContentProviderCache();

        if (fcpc == null)
        {
            fcpc = new FixedContentProviderCache();
            dctx.setFixedContentProviderCache(fcpc);
        }

        return fcpc;
    }

    private static FCPCacheInstance getFCPCacheInstance(Id fcdId)
    {
        FixedContentProviderCache fcpc = getInstance();
        return fcpc.getFCProviderCache(fcdId);
    }

    /**
     * Returns the entry for a device, fetching the device from the GCD and building an entry on a
     * miss. putIfAbsent settles races: if another thread stored an entry first, that entry is
     * returned and the local one is discarded. A failed fetch propagates and stores nothing.
     */
    private FCPCacheInstance getFCProviderCache(Id fcdId)
    {
        FCPCacheInstance fcpi = instances.get(fcdId);

        if (fcpi == null)
        {
            FixedContentDevice fcd = fetchFCDfromGCD(fcdId);
            
            logger.traceDetail("Creating new FixedContentProvider cache for " + fcd.get_DisplayName());
            
            fcpi = new FCPCacheInstance(fcd);
            FCPCacheInstance existing = instances.putIfAbsent(fcdId, fcpi);
            if (existing != null)
            {
                fcpi = existing;
            }
        }

        return fcpi;
    }

    /**
     * Borrows a connected provider for the device, building the device's entry if needed; the
     * in-use slot it claims is freed only by releaseProvider.
     */
    public static FixedContentProvider getProvider(Id fcdId)
    {
        FCPCacheInstance fcpCache = getFCPCacheInstance(fcdId);
        return fcpCache.getProvider();
    }
    
    /**
     * Returns a bare instance of the device's implementation class; it bypasses the pool and the
     * in-use limit.
     */
    public static FixedContentProvider getProviderWithoutConnection(Id fcdId)
    {
        FCPCacheInstance fcpCache = getFCPCacheInstance(fcdId);
        return fcpCache.getProviderWithoutConnection();
    }
    
    /**
     * Builds a standalone provider and connects it in admin mode with this server's site id. It
     * takes the device object directly instead of fetching it from the GCD, and it never touches
     * the per-device cache or its limit.
     */
    public static FixedContentProvider getProviderForCreate(FixedContentDevice fcd)
    {
        FixedContentProvider fcp = null;
        
        try
        {
            // Any failure to load or instantiate the class is wrapped as a cannot-get-provider
            // error that names the class.
            fcp = (FixedContentProvider)Class.forName(fcd.get_ImplementationClass()).newInstance();
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t,  ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER, 
                                             new Object[] { fcd.get_ImplementationClass() });
        }
        
        fcp.adminConnect(fcd, GCDHelper.getServerSiteId());
        
        return fcp;
    }
    
    /**
     * Same as getProviderForCreate, except that the provider is connected through updateConnect.
     */
    public static FixedContentProvider getProviderForUpdate(FixedContentDevice fcd)
    {
        FixedContentProvider fcp = null;
        
        try
        {
            fcp = (FixedContentProvider)Class.forName(fcd.get_ImplementationClass()).newInstance();
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t,  ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER, 
                                             new Object[] { fcd.get_ImplementationClass() });
        }
        
        fcp.updateConnect(fcd, GCDHelper.getServerSiteId());
        
        return fcp;
    }
    
	/**
	 * Fetches the device from the GCD by id, then builds and admin-connects a standalone provider
	 * that is not pooled and not counted against the limit.
	 */
	public static FixedContentProvider getAdminProvider(Id fcdId)
	{
        FixedContentDevice fcd = fetchFCDfromGCD(fcdId);
		
		FixedContentProvider fcp = null;
		
		try
		{
			fcp = (FixedContentProvider)Class.forName(fcd.get_ImplementationClass()).newInstance();
		}
		catch (Throwable t)
		{
			throw new EngineRuntimeException(t,  ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER, 
											 new Object[] { fcd.get_ImplementationClass() });
		}
		
		fcp.adminConnect(fcd, GCDHelper.getServerSiteId());
		
		return(fcp);
	}
	
	// If we are close to the max or limit then throttle how fast we
    // drain the volume. 
	public static boolean isFcpPoolNearLimit(Id fcdId)
    {
        // Looks only at an existing entry, never creating one; a missing entry or an unlimited
        // entry reports false.
        FixedContentProviderCache fcpc = getInstance();
        FCPCacheInstance fcpCache = fcpc.instances.get(fcdId);
        
        if(fcpCache == null)
        {
            return false;
        }
        if(fcpCache.limitInUseFCPs == null)
        {
            return false;
        }
        // Example: with a limit of 20 and 17 providers out, 3 claims remain, which is below the
        // default threshold of 5, so the method returns true.
        int poolThreshold = ConfigValueLookup.getValueAsInt("Content.FcpPoolThreshold", 5);
        int available = fcpCache.limitInUseFCPs.availableClaims();
        if(available < poolThreshold)
        {
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("FCP Pool for Id [" + fcdId + "] near max limit." + 
                                   "  available=" + available + "; threshold=" + poolThreshold);
            }
            return true;
        }
        return false;
    }

    /**
     * Hands a provider back to the entry of the device it was initialized with. The provider's own
     * device copy must carry the same sequence number as the entry's. Otherwise the entry was
     * rebuilt after the provider was handed out, and the provider is dropped without being pooled
     * and without freeing a slot in the new entry's semaphore. A null provider is ignored.
     */
    public static void releaseProvider(FixedContentProvider fcp)
    {
        if (fcp != null)
        {
            FixedContentDevice fcdFromFCP = fcp.getFixedContentDevice();
            // Only an existing cache entry is looked up; none is created here.
            FCPCacheInstance fcpCache = getInstance().instances.get(fcdFromFCP.get_Id());

            if (fcpCache != null)
            {
                FixedContentDevice fcdFromFcpCache = fcpCache.getCachedFcd();
                
                // Check if the FCD that the provider was initialized on matches 
                // the one in the GCD...
                if (fcdFromFCP.getUpdateSequenceNumber().equals(fcdFromFcpCache.getUpdateSequenceNumber()))
                {
                    // Everything is good - release the provider.
                    fcpCache.releaseTheProvider(fcp);
                }
                else
                {
                    logger.info("FixedContentProviderCache.releaseProvider(): " +
                        "FCD associated with this FCP has been updated.  FCD id=" +
                        fcdFromFCP.get_Id() + "; Provider's FCD USN=" +
                        fcdFromFCP.getUpdateSequenceNumber() + "; current FCD USN=" +
                        fcdFromFcpCache.getUpdateSequenceNumber() + ".  Allowing " +
                        "FCP for this FCD to be GC'd: " + fcp);
                }
            }
            else
            {
                // FCD must be deleted from the GCD cache - just release the provider
                // to be garbage collected.
                logger.info("FixedContentProviderCache.releaseProvider(): " +
                    "Did not find expected cache entry for FixedContentDevice: " + 
                    fcdFromFCP + ".  FCD has been deleted.  Allowing " +
                    "FCP for this FCD to be GC'd: " + fcp);
            }
        }
    }

    /**
     * Closes every entry: it borrows one provider per entry, closes that entry's idle pool at
     * connection level without logging failures, runs the full shutdown on the borrowed provider,
     * and finally empties the map. A failure in one entry is logged and does not stop the others.
     */
    public void shutdown()
    {
        try
        {
            Iterator<FCPCacheInstance> iter = instances.values().iterator();
            while (iter.hasNext())
            {
                FCPCacheInstance providerCache = iter.next();
                FixedContentProvider fcp = null;
                
                try
                {
                    // Need to cache the providers so that we can call processShutdown() once
                    // for each provider.
                    fcp = providerCache.getProvider();
                    // The borrow above claims an in-use slot, so an entry already at its limit can
                    // time out. That error is caught below, and the entry is still dropped by
                    // instances.clear.
                    releaseProvidersInPool(providerCache.getProviderPool(), false);
                    logger.traceDetail("FixedContentProviderCache: Shutting down last FCP: " + fcp);
                    fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_ALL);
                }
                catch (Throwable t)
                {
                    EngineRuntimeException ex = 
                        new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                   ExceptionContext.CONTENT_FCP_SHUTDOWN_FAILED,
                                                   new Object[]{String.valueOf(fcp)});
                    logger.logError(ex);
                }
            }
            instances.clear();
        }
        catch (Throwable e)
        {
            EngineRuntimeException ex = 
                        new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                   ExceptionContext.CONTENT_FCP_SHUTDOWN_FAILED,
                                                   null);
            logger.logError(ex);
        }
    }
    
    /**
     * Looks the device up through the static object store cache, using the device class's
     * metadata; onGCDUpdated treats a not-found error or a null result as deletion.
     */
    public static FixedContentDevice fetchFCDfromGCD(Id fcdId)
    {
        // We'll need to query the GCD for the updated instance so that we can
        // configure the shutdown call properly.
        ObjectStoreCache osCache = ObjectStoreCache.getStaticObjectStoreCache();
        ClassInfo ciFixedContentDevice = osCache.getClassInfo(Constants.Class_FixedContentDevice);
        FixedContentDevice fcdFromGcd = 
            (FixedContentDevice) IndependentClassRetriever.getObjectById(osCache, ciFixedContentDevice, fcdId, null, null, true, false);

        return fcdFromGcd;        
    }

// ----------------------------------------------------------------------------

    private static class ProviderPoolEntry
    {
        /**
         * Pairs a pooled provider with the time it was returned. Entries are built only on
         * release, so the constructor's timestamp marks the start of the idle period that trimming
         * checks.
         */
        FixedContentProvider fcp;
        long lastTimeInUse = 0;

        ProviderPoolEntry(FixedContentProvider fcp)
        {
            this.fcp = fcp;
            this.lastTimeInUse = System.currentTimeMillis();
        }

        FixedContentProvider getProvider()
        {
            return fcp;
        }

        long getLastTimeInUse()
        {
            return lastTimeInUse;
        }
    }

    /**
     * Empties a pool and shuts down each removed provider at connection level. Providers are
     * removed under the pool's lock but shut down after it is released, so other threads are not
     * blocked by slow shutdowns. Each failure is caught so the rest still close, and it is logged
     * only when logErrors is set.
     */
    private static void releaseProvidersInPool(List pool, boolean logErrors)
    {
        // Want to move the CPU intensive shutdown operations outside of 
        // the synchronized block.  Therefore, building a list off the providers.
        LinkedList providersToClose = new LinkedList();
        
        synchronized(pool)
        {
            ListIterator iter = pool.listIterator();
            while (iter.hasNext())
            {
                ProviderPoolEntry entry = (ProviderPoolEntry) iter.next();
                iter.remove(); // remove the item from the provider pool
                providersToClose.add(entry.getProvider());
            }
        }
        
        Iterator iter = providersToClose.iterator();
        while (iter.hasNext())
        {
            FixedContentProvider fcp = (FixedContentProvider) iter.next();
            
            try
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail(
                        "FixedContentProviderCache shutting down provider in pool." +
                        " fcp=" + String.valueOf(fcp));
                }
                fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_CONNECTION);
            }
            catch (Throwable t)
            {
                if (logErrors)
                {
                    if (fcp != null)
                    {
                        EngineRuntimeException ex = 
                            new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                       ExceptionContext.CONTENT_FCP_SHUTDOWN_FAILED,
                                                       new Object[]{fcp});
                        logger.logError(ex);
                    }
                    else
                    {
                        EngineRuntimeException ex = 
                            new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                                                       ExceptionContext.CONTENT_FCP_SHUTDOWN_FAILED,
                                                       null);
                        logger.logError(ex);
                    }
                }
            }
        }
    }

// ----------------------------------------------------------------------------

    private class FCPCacheInstance
    {
        /**
         * Idle providers, newest at the head: releases add at index 0, while getProvider and
         * trimming take from the tail. Compound operations lock on the list itself.
         */
        private List providerPool = Collections.synchronizedList(new LinkedList());
        /**
         * Wait for an in-use slot; it is held in milliseconds once the constructor finishes, and
         * it is zero when there is no limit.
         */
        private int claimTimeout;
        /**
         * Caps the number of providers borrowed at once at maxInUseFCPs; null means unlimited.
         */
        private Semaphore limitInUseFCPs = null;        
        private int maxInUseFCPs = -1;
        /**
         * In-use count for trace messages only; it is changed only while detail tracing is on.
         */
        private volatile int currentInUseFCPs = 0; 
        /**
         * Device copy this entry was built from; releaseProvider compares its sequence number with
         * the provider's to decide whether to pool the provider.
         */
        private FixedContentDevice cachedFcd = null;
        
        /**
         * First provider created for the entry, from which every later new provider is cloned.
         * Volatile together with firstFCPLock gives double-checked creation.
         */
        private volatile FixedContentProvider firstFCP = null;
        private Object firstFCPLock = new Object();

        /**
         * Example: a maximum in use of 10 and a maximum wait of -1 give a 10-slot semaphore and a
         * 5000 ms claim wait; a maximum in use of 0 or less means no limit.
         */
        private FCPCacheInstance(FixedContentDevice fcd)
        {
            cachedFcd = fcd;
            String fcdName = "";
            if(fcd.getProperties().isPropertyPresent("DisplayName"))
            {
                fcdName = fcd.get_DisplayName();
            }
            else if(fcd.getProperties().isPropertyPresent("Id"))
            {
                fcdName = fcd.get_Id().toString();
            }
            maxInUseFCPs = fcd.get_FcpPoolMaxInUse();
            if (maxInUseFCPs > 0)
            {
                limitInUseFCPs = new Semaphore(maxInUseFCPs);
                claimTimeout = fcd.get_FcpPoolMaxWaitSeconds();
                if(claimTimeout < 0)
                {
                    claimTimeout = FCP_POOL_CLAIM_TIMEOUT;
                }
                logger.traceDetail("Setting the max connections for fcd [" + fcdName + "] to " + 
                                   maxInUseFCPs + " with connection timeout=" + claimTimeout + 
                                   "(seconds)");
                // Convert to millis, so that we can pass
                // it in to the claim method on Semaphore.
                claimTimeout = claimTimeout * 1000;
            }
            else
            {
                limitInUseFCPs = null;
                maxInUseFCPs = -1;
                claimTimeout = 0;
            }
        }

        private List getProviderPool()
        {
            return providerPool;
        }
        
        /**
         * Claims a slot, then returns, in order of preference, a newly created first provider, the
         * oldest idle pooled provider, or a clone of firstFCP. claimPassedOn is set just before
         * the return, so any exception after the claim frees the slot in the finally block.
         */
        private FixedContentProvider getProvider()
        {
            if (limitInUseFCPs != null)
            {
                // If no slot frees up within claimTimeout milliseconds, the error is logged as a
                // warning and thrown, and no slot is held.
                if (false == (limitInUseFCPs.claimt(claimTimeout)))
                {
                    EngineRuntimeException ert =
                        new EngineRuntimeException(
                            ExceptionCode.CONTENT_FCP_POOL_MAX_REACHED, 
                            new Object[] { 
                                Integer.toString(maxInUseFCPs), 
                                getFcdName() 
                            }
                        );
                    logger.warn(ert.getMessage());                        
                    throw ert;
                }
            }
            
            boolean claimPassedOn = false;
            try
            {
            FixedContentProvider provider = null;

            // --- keep track of the first FCP to encourage caching effects ---
            if (firstFCP == null)
            {
                EngineRuntimeException engineException = null;
                
                // Synchronize because we don't want multiple threads
                // thinking that their provider is the first one
                synchronized (firstFCPLock)
                {
                    // need to do null check again in case another thread
                    // beat us into the synchronized block
                    if (firstFCP == null)
                    {
                        try
                        {
                            // Only the thread that wins the locked check creates a provider and
                            // keeps it in provider, so that thread returns its new provider
                            // directly and skips the pool.
                            provider = (FixedContentProvider)Class.forName(
                                cachedFcd.get_ImplementationClass()).newInstance();
                        }
                        catch (Throwable t)
                        {
                            logger.error("FixedContentProviderCache.getProvider failed "
                                      +"to obtain provider", t);
                            engineException = new EngineRuntimeException(t,
                                    ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER, 
                                    new Object[] { cachedFcd.get_ImplementationClass() });
                        }
                        
                        
                        if (engineException == null)
                        {
                            try
                            {
                                provider.initialize(cachedFcd, GCDHelper.getServerSiteId());
                                provider.connect();
                                logger.traceDetail("First provider in cache pool for "
                                    + cachedFcd.get_DisplayName() + " " +
                                    "USN=" + cachedFcd.getUpdateSequenceNumber());
        
                                firstFCP = provider;
                            }
                            catch (EngineRuntimeException e)
                            {
                                // A failed initialize or connect also drops the whole entry, so
                                // the next request fetches the device again and builds a new
                                // entry.
                                logger.error("FixedContentProviderCache.getProvider "
                                          +"failed to init provider", e);
                                // Clear this part of the cache instance - will lazy initialize.
                                firstFCP = null;
                                // Remove the current instance so that it can be garbage collected
                                instances.remove(cachedFcd.get_Id());
                                
                                engineException = e;
                            }
                        }
                    }
                }
                
                if (engineException != null)
                {
                    logger.traceDetail("FixedContentProviderCache.getProvider " +
                                       "throwing exception outside sync block");
                    throw engineException;
                }
            }

            int providerPoolSize = 0;
            // Threads that found firstFCP already set, or that lost the race inside the lock,
            // arrive here without a provider.
            if (provider == null)
            {
                synchronized(providerPool)
                {
                    // Get one of the pool objects from the end of the list.
                    if (providerPool.size() > 0)
                    {
                        // Taking from the tail yields the entry that was returned longest ago.
                        ListIterator lastIter = providerPool.listIterator(providerPool.size());
                        if (lastIter.hasPrevious())
                        {
                            provider = ((ProviderPoolEntry) lastIter.previous()).getProvider();
                            lastIter.remove();
                        }
                        // Pool size after the removal feeds the free-pool meter; it stays 0 when
                        // the pool was empty or a first provider was created.
                        providerPoolSize = providerPool.size();
                    }
                }
                
                if(provider == null)
                {
                    // Or if none in the pool clone a new one.
                    logger.traceDetail("Cloning provider in cache pool for "
                        + cachedFcd.get_DisplayName() + " " +
                        "USN=" + cachedFcd.getUpdateSequenceNumber());

                    // firstFCP is non-null here: this branch runs only after it was found set, or
                    // after another thread set it inside the lock.
                    provider = firstFCP.cloneProvider();
                }
            }

            // Meters are keyed by device name: the in-use count goes up by one and the free-pool
            // size is set.
            if (PCH.isRunning)
            {
                Meter fcpInUseMeter = PCH.lookupMeterByServer(getFcdName(), "FCPs in use");
                fcpInUseMeter.incrementValue();

                Meter poolSizeMeter = PCH.lookupMeterByServer(getFcdName(), "FCPs in free pool");
                poolSizeMeter.setValue(providerPoolSize);
            }

            if (logger.isDetailTraceEnabled())
            {
                int localInuseFCPs = ++currentInUseFCPs;
                logger.traceDetail("getProvider: FCD [" + getFcdName() + "] has " +
                            localInuseFCPs + " in-use connections.");
            }
            
            claimPassedOn = true;
            return provider;
            }
            finally
            {
                if (!claimPassedOn && limitInUseFCPs != null)
                {
                    limitInUseFCPs.release();
                }
            }
        }
        
        /**
         * Only instantiates the implementation class: it does not initialize or connect, claims no
         * slot, and leaves nothing to return to the pool.
         */
        private FixedContentProvider getProviderWithoutConnection()
        {
            FixedContentProvider provider = null;
            
            try
            {
                provider = (FixedContentProvider)Class.forName(
                                cachedFcd.get_ImplementationClass()).newInstance();
            }
            catch (Throwable t)
            {               
                throw new EngineRuntimeException(t,
                        ExceptionCode.CONTENT_FXCA_CANNOT_GET_PROVIDER,
                        new Object[] { cachedFcd.get_ImplementationClass() });
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("getProvider: FCD [" + getFcdName() + "]" +
                            " without Connection. Using provider: " + provider.toString());
            }
            
            return provider;
        }
        
        /**
         * Frees the slot first. It then pushes the provider onto the head of the pool, stamped
         * with the current time, trims idle providers from the tail while the pool is larger than
         * the preferred size, and closes the trimmed providers outside the lock.
         */
        private void releaseTheProvider(FixedContentProvider prov)
        {
            if (limitInUseFCPs != null)
            {
                limitInUseFCPs.release();
            }
            
            // Want to move the CPU intensive shutdown operations outside of 
            // the synchronized block.  Therefore, building a list of the 
            // providers to close.
            LinkedList providersToClose = new LinkedList();
            int providerPoolSize = 0;

            synchronized(providerPool)
            {
                // Return the provider to the pool.
                ProviderPoolEntry newEntry = new ProviderPoolEntry(prov);
                providerPool.add(0, newEntry);

                // If the pool is larger than desired, remove and close expired providers.
                if (providerPool.size() > getPreferredPoolSize())
                {
                    ListIterator reverseIter = providerPool.listIterator(providerPool.size());
                    if (reverseIter.hasPrevious())
                    {
                        ProviderPoolEntry entry = (ProviderPoolEntry) reverseIter.previous();
                        // An entry counts as expired when it was returned more than the idle
                        // timeout minus one second ago. Example: a 600 s timeout gives ageLimit =
                        // now - 599000 ms. With a preferred size of 5 and 7 pooled, tail entries
                        // idle for 700 s and 650 s are removed, and the walk stops at size 5. A
                        // zero timeout puts ageLimit one second ahead of now, so every entry
                        // qualifies.
                        long ageLimit = System.currentTimeMillis() - getIdleTimeout() + 1000;

                        while (entry.getLastTimeInUse() < ageLimit)
                        {
                            FixedContentProvider fcp = entry.getProvider();
                            // firstFCP is skipped and stays pooled; the walk moves on toward the
                            // head while the pool is still too large.
                            if (firstFCP != fcp)
                            {
                                providersToClose.add(fcp);
                                reverseIter.remove();
                            }

                            if ((providerPool.size() > getPreferredPoolSize()) && reverseIter.hasPrevious())
                            {
                                entry = (ProviderPoolEntry) reverseIter.previous();
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                }
                
                providerPoolSize = providerPool.size();
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Returning provider to cache pool for "
                        + cachedFcd.get_DisplayName() + " " +
                        "USN=" + cachedFcd.getUpdateSequenceNumber() +
                        " poolSize=" + providerPoolSize);
                }
            }
            
            // Shutdown failures here only raise a warning, so one failing provider does not stop
            // the others from closing.
            Iterator iter = providersToClose.iterator();
            while (iter.hasNext())
            {
                FixedContentProvider fcp = (FixedContentProvider) iter.next();
                try
                {
                    fcp.processShutdown(FixedContentProvider.FCP_SHUTDOWN_FLAG_CONNECTION);
                }
                catch (Throwable e)
                {
                    if (fcp != null)
                    {
                        logger.warn("Problem shutting down FixedContentProvider=" + String.valueOf(fcp), e);
                    }
                    else
                    {
                        logger.warn("Problem shutting down FixedContentProvider.", e);
                    }
                }
            }

            if (PCH.isRunning)
            {
                Meter inUseMeter = PCH.lookupMeterByServer(getFcdName(), "FCPs in use");
                inUseMeter.incrementValue(-1L);

                Meter poolSizeMeter = PCH.lookupMeterByServer(getFcdName(), "FCPs in free pool");
                poolSizeMeter.setValue(providerPoolSize);
            }
            
            if (logger.isDetailTraceEnabled())
            {
                // Clamped at zero because the counter can miss increments that happened while
                // tracing was off.
                int localInUseFCPs = --currentInUseFCPs;
                if(localInUseFCPs < 0)
                {
                    localInUseFCPs = 0;
                    currentInUseFCPs = 0;
                }
                logger.traceDetail("releaseTheProvider: FCD [" + getFcdName() + "] has " +
                            localInUseFCPs + " in-use connections.");
            }
        }

        /**
         * Example: a null device value gives the 600 s default, which is 600000 ms; a value of -5
         * becomes 0.
         */
        private long getIdleTimeout()
        {
            long idleTimeout = FCP_POOL_IDLE_TIMEOUT;

            Integer idleTimeoutFromFcd = getCachedFcd().get_FcpPoolIdleTimeoutSeconds();
            if (idleTimeoutFromFcd != null)
            {
                idleTimeout = idleTimeoutFromFcd.longValue();
            }

            if (idleTimeout < 0)
            {
                idleTimeout = 0;
            }

            // Convert to millis, so that we can do time comparisons.
            idleTimeout = idleTimeout * 1000L;
            return idleTimeout;
        }

        /**
         * Null falls back to the default of 5. Negatives become 0, which makes every release check
         * the pool for trimming, because the pool holds at least the provider just added.
         */
        private int getPreferredPoolSize()
        {
            int preferredPoolSize = FCP_POOL_PREF_SIZE;

            Integer preferredPoolSizeFromFcd = getCachedFcd().get_FcpPoolPreferredSize();
            if (preferredPoolSizeFromFcd != null)
            {
                preferredPoolSize = preferredPoolSizeFromFcd.intValue();
            }

            if (preferredPoolSize < 0)
            {
                preferredPoolSize = 0;
            }

            return preferredPoolSize;
        }

        private FixedContentDevice getCachedFcd()
        {
            return cachedFcd;
        }

        /**
         * Name used for meters and messages: the display name when that property is present,
         * otherwise the id.
         */
        private String getFcdName()
        {
            String fcdName = "";
            if(cachedFcd.getProperties().isPropertyPresent("DisplayName"))
            {
                fcdName = cachedFcd.get_DisplayName();
            }
            else if(cachedFcd.getProperties().isPropertyPresent("Id"))
            {
                fcdName = cachedFcd.get_Id().toString();
            }
            return fcdName;
        }

        /**
         * Only traces the pool size when the entry is collected; providers still in the pool are
         * not shut down here.
         */
        @Override
        protected void finalize()
        {
            boolean islog = logger.isDetailTraceEnabled();
            if (islog)
            {
                logger.traceDetail("FixedContentProvider cache pool being GC'd for "
                    + cachedFcd.get_DisplayName() + " " +
                    "USN=" + cachedFcd.getUpdateSequenceNumber() +
                    " poolSize=" + providerPool.size());
            }
        }
    }

// ----------------------------------------------------------------------------

    private static class MasterGCDListener implements GCDListener
    {
        /**
         * Last content configuration id and epoch seen; null and -1 mean that none has been seen
         * yet.
         */
        private Id contentConfigId = null;
        private long contentConfigEpoch = -1;
        /**
         * Last site id seen. It is null until the first notification, so the first notification
         * always reports a site change.
         */
        private Id siteId = null;

        public void gcdUpdated()
        {
            boolean configChanged = checkContentConfigChanged();
            
        	// Detect a change of the server's site.
            boolean siteChanged = false;
            Id currentSiteId = GCDHelper.getServerSiteId();
            if ((siteId == null) || (!siteId.equals(currentSiteId)))
            {
            	siteChanged = true;
            	siteId = currentSiteId;
            }          

            // Each context that has a cache gets both flags. A site change takes precedence in
            // onGCDUpdated and shuts that cache down completely.
            if (configChanged || siteChanged)
            {
                Iterator<DomainContext> iter = DomainContext.iterator();
                while (iter.hasNext())
                {
                    FixedContentProviderCache fcpc = iter.next().getFixedContentProviderCache();
                    if (fcpc != null) fcpc.onGCDUpdated(siteChanged,configChanged);
                }
            }
        }

        /**
         * Reports a change when a configuration exists whose id or epoch differs from the
         * remembered ones, or when one was remembered but none exists now. Either way, the current
         * state is remembered. Example: a remembered epoch of 7 and a current epoch of 8 report
         * true, and a second call that still sees epoch 8 reports false.
         */
        private boolean checkContentConfigChanged()
        {
            boolean hasChanged = false;

            GCDObject contentConfig = ContentConfigHelper.getContentConfigGCD();
            if (contentConfig != null)
            {
                if (!contentConfig.getId().equals(contentConfigId) ||
                    contentConfig.getEpoch() != contentConfigEpoch)
                {
                    hasChanged = true;
                }
            }
            else if (contentConfigId != null)
            {
                hasChanged = true;
            }

            contentConfigId = (contentConfig == null) ? null : contentConfig.getId();

            contentConfigEpoch = (contentConfig == null) ? -1 : contentConfig.getEpoch();
            
            return hasChanged;
        }
    }

} // class FixedContentProviderCache
