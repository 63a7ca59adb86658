package com.fentanix.engine.cbr;

import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.VerityDomainConfiguration;
import com.fentanix.api.admin.VerityIndexArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.collection.VerityDomainConfigurationSet;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.verity.api.administration.AdminServiceConfiguration;
import com.verity.api.administration.BrokerServiceConfiguration;
import com.verity.api.administration.ConfigurationException;
import com.verity.api.administration.VAdministration;
import com.verity.api.administration.support.BrokeredService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <p>A central container for maintaining the list of Verity brokers.  The BrokerCache is refreshed
 * via an update manager process and can be used to select an adequate broker for dispatching an ISR query.</p>
 */
public class BrokerCache
{

    private static Logger logger = Logger.getLogger(BrokerCache.class, SubSystem.CBR);

    /* Atomics */
    private static AtomicInteger roundRobinValue = new AtomicInteger(0);
    /**
     * Readers fetch the current map once and work from that reference. refreshCache builds a
     * complete replacement and swaps it in with one set, so a reader never sees a half-built
     * domain-wide map. Each per-VDC HashMap is fully filled before it is published and is not
     * changed afterwards.
     */
    private static AtomicReference < ConcurrentHashMap< Id , HashMap < String , BrokerCacheEntry >  > > 
	verityDomainConfigToSearchServers = new AtomicReference < ConcurrentHashMap < Id, HashMap < String, BrokerCacheEntry>>>(
                                            new ConcurrentHashMap < Id , HashMap < String , BrokerCacheEntry > > ());

    /**
     * The single instance holds no state of its own. All cached data lives in the static fields.
     */
    private static BrokerCache bc = new BrokerCache();
	
    public static BrokerCache getBrokerCache()
    {

	return bc;

    }

    /**
     * Singleton; use getBrokerCache() to obtain the instance
     */
    private BrokerCache()
    {
    }
    
    /**
     * <p>The method attempts to locate an appropriate Verity Broker for handling
     * an ISR query.  
     * @param objectStoreId - the object store on which the query will be performed
     * @return the selected broker
     */
    public BrokerCacheEntry pickBroker(Id objectStoreId)
    {
        // An object store with no Verity domain configuration fails here, before the cache is
        // consulted.
        GCDObject vdcObj = GCDHelper.getVerityDomainConfiguration ( objectStoreId );
        Id vdcId = vdcObj != null ? vdcObj.getId() : null;
        if (vdcId == null) {
        	GCDObject os = GCDHelper.getObject ( objectStoreId );
        	String displayName = os.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        	throw new EngineRuntimeException ( ExceptionCode.CBR_VERITY_DOMAIN_CONFIG_NOT_ASSIGNED , new Object [] {displayName} );	
        }
        
        boolean hasRefreshed = false;
        HashMap <String , BrokerCacheEntry> searchServerToBroker = verityDomainConfigToSearchServers.get().get(vdcId);
        /* if we have less then one entry on the cache, then reset our cache */ 
        if ( searchServerToBroker != null && searchServerToBroker.size() < 1 ) {
        	searchServerToBroker = null; 
        }
        if (searchServerToBroker == null) {
        	refreshCacheForVDC ( vdcId );
        	searchServerToBroker = verityDomainConfigToSearchServers.get().get(vdcId);
        	hasRefreshed = true; 
        }
        
        BrokerCacheEntry bce = searchServerToBroker != null ? this.pickBroker(objectStoreId, searchServerToBroker, false) : null;
        if ( bce != null )
        	return bce; 
        // A cache refresh is tried at most once per call. After a forced reload the second pick is
        // told to throw, so an empty result ends in CBR_NO_BROKERS instead of another refresh.
        if ( !hasRefreshed ) {
        	/* force a reload of the cache and attempt to pick a new broker */
        	refreshCacheForVDC ( vdcId );
        	/* localize the reference~! */ 
        	searchServerToBroker = verityDomainConfigToSearchServers.get().get(vdcId);
        	if ( searchServerToBroker != null ) 
        		return this.pickBroker ( objectStoreId , searchServerToBroker , true );
        }
        GCDObject os = GCDHelper.getObject ( objectStoreId );
        String displayName = os.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        throw new EngineRuntimeException ( ExceptionCode.CBR_NO_BROKERS , new Object [] {displayName} );	
    }

    /**
     * We will attempt to refresh the cache for a particular VDC
     * @param vdcId - the Verity Domain Configuration
     */
    private void refreshCacheForVDC ( Id vdcId ) {
    	if ( logger.isSummaryTraceEnabled() )
    		logger.traceSummary("processing a cache refresh for a VDC " + vdcId); 
    	HashMap <String , BrokerCacheEntry> nCacheData = new HashMap <String , BrokerCacheEntry > ();
    	// When the Verity domain cannot be reached, the existing entry is left alone. A previously
    	// cached mapping therefore stays in use, and a missing one stays missing.
    	if ( BrokerCache.getCacheDataForVDC ( vdcId , nCacheData ) ) {
    		// This put goes into whichever map is current at this moment. If refreshCache or
    		// flushCache swaps the map at the same time, this entry can be lost, and the next pick
    		// refreshes again.
    		verityDomainConfigToSearchServers.get().put ( vdcId , nCacheData );    		
    	}
    }
    
    /**
     * <p>Picks an appropriate Verity Broker for handling an ISR query.
     * 
     * @param objectStoreId - the object store on which the query will be performed
     * @return BrokerCacheEntry if an adequate broker was found; null otherwise
     */
    public BrokerCacheEntry pickBroker(Id objectStoreId, HashMap <String , BrokerCacheEntry > searchServerToBroker, boolean throwException)
    {
    	/* create a hash map to track the brokers already selected */
        HashMap selectedBrokers = new HashMap();
        /* create an array to track the selected brokers in order */
        ArrayList orderedBrokers = new ArrayList();
        
        /* Preference order is virtual server site, then object store site */
        VerityIndexArea via = findBestChoiceIndexArea(objectStoreId);
        if (via != null)
        {
        	this.getBrokers(via, selectedBrokers, orderedBrokers, searchServerToBroker);
        	if (!orderedBrokers.isEmpty())
        	{
        		// The shared counter eventually overflows to negative values, so the sign bit is
        		// masked off before the modulo to keep the index in range. For example, a counter
        		// that wraps to Integer.MIN_VALUE masks to 0, and 0 % 3 picks the first broker.
        		// One counter serves every caller and every VDC, so successive picks rotate across
        		// brokers rather than restarting per call.
        		return (BrokerCacheEntry) orderedBrokers.get((roundRobinValue.addAndGet(1) & Integer.MAX_VALUE) % orderedBrokers.size());
        	}
        }
        /* Use every index area on the virtual server site and the object store site */
        ArrayList vial = findIndexAreaList(objectStoreId);
        if (vial != null)
        {
            for (Iterator iter = vial.iterator(); iter.hasNext(); )
            {
            	VerityIndexArea ia = (VerityIndexArea) iter.next();
            	this.getBrokers(ia, selectedBrokers, orderedBrokers, searchServerToBroker);
            }
        }

        if (!orderedBrokers.isEmpty())
        {
        	return (BrokerCacheEntry) orderedBrokers.get((roundRobinValue.addAndGet(1) & Integer.MAX_VALUE) % orderedBrokers.size());
        }

        /* if we had not found a broker, and a caller has indicated they want to throw an exception if 
         * they cant find an appropriate broker.  Note:  if the caller does not wish to throw an exception,
         * the caller is responsible for handling the null return condition! 
         */
        if ( throwException ) {
	        GCDObject os = GCDHelper.getObject ( objectStoreId );
	        String displayName = os.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
	        throw new EngineRuntimeException ( ExceptionCode.CBR_NO_BROKERS , new Object [] {displayName} );	
        } else {
        	// Callers that pass false must handle this null. The no-argument overload does so by
        	// refreshing and retrying.
        	return null;
        }
    }

    /**
     * Get the broker/search server pairs for an individual index area.  We always try to use
     * a different broker for each search server.  Broker selection is round robin'ed
     */
    private void getBrokers(VerityIndexArea via, HashMap selectedBrokers, ArrayList orderedBrokers, HashMap searchServerToBroker)
    {
        /* Get the list of search servers on the index area */
        StringList veritySearchServers = via.get_VeritySearchServers();
        for (Iterator iter = veritySearchServers.iterator(); iter.hasNext(); )
        {
        	String ss = (String) iter.next();
        	// Search servers with no running, non-excluded broker in the cache have no entry and
        	// are skipped.
        	BrokerCacheEntry bce = (BrokerCacheEntry) searchServerToBroker.get(ss);
        	/* try to not use the same broker twice */
        	if (bce != null && !selectedBrokers.containsKey(bce.getName()))
        	{
        		/*
        		 * Instead of breaking, we add this broker to our list of brokers, in this way
        		 * if it pans out that we are at the end of the list, we have still have a list of brokers
        		 * and a decent implementation of round robin
        		 */
        		selectedBrokers.put(bce.getName(), bce);
                orderedBrokers.add(bce);
			}
        }
    }
    
    /**
     * <p>Finds the best possible open or standby index area on the virtual server site.  It defaults to 
     * the object store site if it can't find anything better.  It is possible for a 
     * NULL value to be returned.
     * 
     * @return an instance of VerityIndexArea
     */
    private VerityIndexArea findBestChoiceIndexArea(Id objectStoreId)
    {
        IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore(objectStoreId);
        if (iac == null) {
        	return null;
        }
        GCDObject gcdOS = GCDHelper.getObject ( objectStoreId );
        Id objStoreSiteId = GCDHelper.getObjectSiteId ( gcdOS );
        GCDObject virtualServer = GCDHelper.getVirtualServer();
        Id virtualServerSiteId = virtualServer.getIdValue(GCDAttributeId.SITE, 0);
        VerityIndexArea ia = null;
        VerityIndexArea iaByOS = null;
        int numIA = iac.getNumVerityIndexAreas();
        /* Find the index area with the same site as the virtual server */
        for (int i = 0; i < numIA; i++)
        {
            ia = iac.getVerityIndexArea(i);
	    	ResourceStatus as = ia.get_ResourceStatus();
	    	// Only OPEN or STANDBY areas are considered here. A match on the virtual server site
	    	// returns at once. A match on the object store site is only remembered, so the last
	    	// such area wins when no virtual server match exists.
	    	if (as == ResourceStatus.OPEN || as == ResourceStatus.STANDBY)
	    	{
	    		Site site = ia.get_Site();
	    		if (site != null)
	    		{
	    			Id iaSiteId = site.get_Id();
	    			if (iaSiteId != null)
	    			{
	    				if (iaSiteId.equals(virtualServerSiteId)) return ia;
	    				if (iaSiteId.equals(objStoreSiteId)) iaByOS = ia;
	    			}
	    		}
	    	}
        }
        /* The fall back is to use the last IA found on the object store site */
        return iaByOS;
    }

    private ArrayList findIndexAreaList(Id objectStoreId)
    {
        IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore(objectStoreId);
        if (iac == null) {
        	return null;
        }
        GCDObject gcdOS = GCDHelper.getObject ( objectStoreId );
        Id objStoreSiteId = GCDHelper.getObjectSiteId ( gcdOS );
        GCDObject virtualServer = GCDHelper.getVirtualServer();
        Id virtualServerSiteId = virtualServer.getIdValue(GCDAttributeId.SITE, 0);
        ArrayList al = new ArrayList();
        VerityIndexArea ia = null;
        int numIA = iac.getNumVerityIndexAreas();
        for (int i = 0; i < numIA; i++)
        {
            ia = iac.getVerityIndexArea(i);
    		Site site = ia.get_Site();
    		if (site != null)
    		{
    			Id iaSiteId = site.get_Id();
    			if (iaSiteId != null)
    			{
    				// An area on both the virtual server site and the object store site is added
    				// twice. getBrokers skips brokers it has already selected, so the duplicate
    				// adds no extra brokers.
    				if (iaSiteId.equals(virtualServerSiteId)) al.add(ia);
    				if (iaSiteId.equals(objStoreSiteId)) al.add(ia);
    			}
    		}
        }
        return al;
    }

    /**
     * We rebuild the cache by clearing out our "old" cache and creating a new one
     */
    public static boolean refreshCache()
    {
    	ConcurrentHashMap<Id, HashMap<String, BrokerCacheEntry>> vdcToSearchServers = 
    		new ConcurrentHashMap<Id, HashMap<String, BrokerCacheEntry>>();
    	
        Domain domain = CallState.getCallContext().getDomain();
        // Loads the configuration collection before it is read below.
        domain.fetchProperty("VerityDomainConfigurations", null);
        if ( logger.isSummaryTraceEnabled() ) logger.traceSummary("BrokerCache is processing a refresh for all VDC in the domain");
        /* In this section, we take note of every VDC configuration stored in the domain */
        VerityDomainConfigurationSet vdcs = domain.get_VerityDomainConfigurations();
        Iterator iter = vdcs.iterator();
        boolean allCachesRefreshed = true; 
        while (iter.hasNext()) {
        	VerityDomainConfiguration vdc = (VerityDomainConfiguration) iter.next();
        	/* create a search server to broker mapping for this VDC */
        	HashMap <String , BrokerCacheEntry> nCacheData = new HashMap <String , BrokerCacheEntry >();
        	// A VDC that fails to load is left out of the new map. The next pickBroker for it then
        	// finds no entry and refreshes that VDC on its own. The method returns false if any
        	// VDC failed.
        	if ( BrokerCache.getCacheDataForVDC ( vdc.get_Id() , nCacheData ) )
        		vdcToSearchServers.put ( vdc.get_Id() , nCacheData );
        	else 
        		allCachesRefreshed = false; 
        }
        /* now set the atomic reference to the broker list */
        verityDomainConfigToSearchServers.set( vdcToSearchServers ); 
        return allCachesRefreshed; 
    }
    
    /**
     * The trigger code can call this method when an update to the iac or broker list is detected
     */
    public static void flushCache() {
    	// Nothing is reloaded here. Each VDC is reloaded lazily on its next pickBroker.
    	verityDomainConfigToSearchServers.set( new ConcurrentHashMap<Id, HashMap<String, BrokerCacheEntry>>() );
    	if ( logger.isSummaryTraceEnabled() ) logger.traceDetail("BrokerCache was flushed");
    }
    
    /**
     * Static method that probes a particular verity domain configuration and returns 
     * a re-loaded search server to broker mapping 
     */
    static boolean getCacheDataForVDC ( Id vdcId, HashMap <String , BrokerCacheEntry > ssToBroker ) {
        VAdministration vadmin = null; 
        boolean loadedCache = false; 
    	try {
    		VerityDomainConfiguration vdc = Factory.VerityDomainConfiguration.fetchInstance(CallState.getCallContext().getDomain(), vdcId, null);
    		if  ( logger.isSummaryTraceEnabled() ) {
	    		String vdcName = vdc.get_DisplayName() != null ? vdc.get_DisplayName() : vdc.getObjectReference().getObjectIdentity();  
	    		logger.traceSummary ( "BrokerCache.UpdateManager has discovered VerityDomainConfiguration:" + vdcName ); 
    		}	    	
			vadmin = VerityLogonManager.adminConnectByVDC ( vdcId , false , null ) ;
	    	if ( logger.isInfoEnabled() && vadmin == null ) {
	    		String vdcName = vdc.get_DisplayName() != null ? vdc.get_DisplayName() : vdc.getObjectReference().getObjectIdentity();  
	    		logger.info ( "The BrokerCache can not communicate with the Verity Domain:" + vdcName + " some search requests may fail until this issue is resolved" ); 
	    	}
	    	// False is returned when no admin connection was obtained or when the inner load hits a
	    	// ConfigurationException, which is logged there instead of propagating.
	    	if ( vadmin != null ) {
	    		loadedCache = getCacheDataForVDC ( vdc , vadmin , ssToBroker );
	    	}
    	} finally {
    		// The admin connection is released even when fetching the VDC or reading its brokers
    		// throws.
    		if ( vadmin != null )
	    		VerityLogonManager.adminDisconnect(vadmin);

    	}
    	return loadedCache; 
    }
    
    /**
     * <p>Static method that handles re-loaded our broker cache via a system administration console connection. 
     * 
     * @return true if the broker list was read; false on a configuration error
     */
    static boolean getCacheDataForVDC(VerityDomainConfiguration vdc, VAdministration vadmin, HashMap ssToBroker)
    {
        try
        {
            String[] adminAliases = vadmin.getAdminAliasList();
	    	/* process the list of administration servers */ 
            for (int k = 0; k < adminAliases.length; k++)
            {
                AdminServiceConfiguration vadminConfig = AdminServiceConfiguration.getConfiguration(vadmin, adminAliases[k]);
                String[] brokers = vadminConfig.getBrokerAliasList();
		    	// The excluded broker list is matched against broker aliases by exact string.
		    	StringList excludedBrokers = vdc.get_ExcludedBrokers(); 
		    	/* now process the broker list */ 
                for (int j = 0; j < brokers.length; j++)
                {
                	/* Remove excluded brokers */
                	if ( !excludedBrokers.contains( brokers[ j ]  ) ) {
	                    BrokerServiceConfiguration bsc = BrokerServiceConfiguration.getConfiguration(vadmin, brokers[j]);
	                    // Only brokers whose state is exactly "Running" are cached. Other states
	                    // are logged and skipped.
	                    if (bsc.getState().equals("Running"))
	                    {
	                        BrokerCacheEntry bce = new BrokerCacheEntry(brokers[j], bsc.getHostName(), bsc.getPort());
	                        if ( logger.isSummaryTraceEnabled() ) {
	                        	logger.traceSummary ( "Broker found:" + bce.getName() + " host:" + bce.getHost() + " port:" + bce.getPort() );
	                        }
	                        BrokeredService[] bs = bsc.getChildServerList();
	                        if (bs != null)
	                        {
	                            for (int lp = 0; lp < bs.length; lp++) {
	                            	if ( logger.isSummaryTraceEnabled() ) {
	                            		logger.traceSummary ( "Broker:" + brokers[j] + " Attached Search server:" + bs[lp].getServiceAlias() );
	                            	}
	                            	// If two brokers report the same search server alias, the
	                            	// later broker replaces the earlier one.
	                            	ssToBroker.put(bs[lp].getServiceAlias(), bce);
	                           }
	                        }
	                    }
	                    else {
	                    	if ( logger.isDetailTraceEnabled() )
	                    		logger.traceDetail("Broker:" + brokers[j] + " state is not online (" + bsc.getState() + ")");
	                    }
                	}
                   	else {
                    	if ( logger.isDetailTraceEnabled() )
                    		logger.traceDetail ( "Broker:" + brokers[j] + " in excluded broker list" );
                    }                    	                		                		
                }
            }
            return true;
        }
        catch (ConfigurationException e)
        {
            // Brokers read before the failure stay in the map the caller passed in.
            logger.error("Can't get Verity brokers from verity domain",e);
            return false; 
        }        
    }
    
    
    /**
     * <p>The simple broker cache entry class is treated as immutable; its fields
     * are read through the get methods.
     */
    public static class BrokerCacheEntry
    {
        // immutable
        private String name;
        private String host;
        private Long port;
        
        /**
         * Fields are set only here and have no setters, so entries can be shared between maps and
         * threads once built.
         */
        BrokerCacheEntry(String name, String host, Long port)
        {
            this.name = name;
            this.host = host;
            this.port = port;
        }
        
        public String getHost()
        {
            return host;
        }
        
        public String getName()
        {
            return name;
        }
        
        public Long getPort()
        {
            return port;
        }
    }

}
