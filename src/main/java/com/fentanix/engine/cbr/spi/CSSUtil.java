package com.fentanix.engine.cbr.spi;

import com.fentanix.api.util.Id;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.tasks.TaskManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class.
 */
public class CSSUtil
{ 
    /**
     * Counts the enabled Content Engine servers for the site that have 
     * the text search dispatcher enabled.
     * 
     * @return the count, at least 1
     */
    public static int countEnabledCEServersForSite()
    {
        // Counts the number of enabled Content Engine Servers
        // for the site 
        int count = 0;
        
        // Get the site the CE is in                
        Id serverSiteId = GCDHelper.getServerSiteId();
        
        // Get the virtual servers that are in this site
        List virtualServersOfSite = GCDHelper.getVirtualServers( serverSiteId );
        
        // Put virtuals servers of the site in a hash map
        HashMap hm = new HashMap();
        // The site's virtual servers are keyed by id for the containsKey test below.
        GCDObject virtualServer;
        for (int i=0; i < virtualServersOfSite.size(); i++)
        {
            virtualServer = (GCDObject) virtualServersOfSite.get( i );
            hm.put( virtualServer.getId(), virtualServer );
        }
        
        // Get serverInstances from the CM domain configuration
        List serverInstanceList =
            GCDHelper.getRootedCollection(
                0,
                GCDObjectType.SERVER_INSTANCES,
                GCDObjectType.SERVER_INSTANCE );
        
    	// Count the server instances that are in a virtual server which is in this site    
        GCDObject serverInstance;
        Id virtualServerId;
        GCDAttribute attr;
        for( int i = 0; i < serverInstanceList.size(); i++)
        {
            serverInstance = (GCDObject) serverInstanceList.get( i );
            attr = serverInstance.getAttribute( GCDAttributeId.VIRTUAL_SERVER );
            // A server instance with no virtual server is skipped.
            if (attr == null)
            {
                continue;
            }
            virtualServerId = attr.getIdValue( 0 );         
            if (hm.containsKey( virtualServerId ) )
            {                  
                // Get the enabled flag for the text search server
                GCDAttribute dispatcherAttr = ServerConfigHelper.getConfigAttribute(GCDObjectType.TEXT_SEARCH_CONFIGURATION, 
                                                            GCDAttributeId.DISPATCHER_ENABLED, serverInstance);                    
                // The flag is missing when no configuration of this server instance sets it
                Boolean enabled = (dispatcherAttr == null) ? null : dispatcherAttr.getBooleanValue(0);
                // An unset dispatcher flag counts as disabled. Only instances with a non-null id
                // are counted.
                if( enabled != null && enabled.booleanValue() )   
                {
                    Id serverInstanceId = serverInstance.getId();
                    if( serverInstanceId != null )
                    {
                        count++;
                    }
                }
            }
        }        
        // The result is never 0, even when no instance qualifies.
        return ( count < 1 ) ? 1 : count;
    }
    
    /**
     * Invokes the {@link CSEDispatcherForSPI#applyIndexDispatchDelay} method 
     * on all the {@link CSEDispatcherForSPI} instances that correspond to the 
     * specified object store ID, index area ID, and index ID.
     * 
     * <P>Additionally, the {@link CSEDispatcherForSPI#applyIndexDispatchDelay} 
     * method will be applied to all other index areas that may be indexed by 
     * the same process. 
     * 
     * @param objectStoreId
     * @param indexAreaId
     * @param indexationId
     * @param delayInMilliSeconds - delay applied to indexing dispatching.
     * @param delayFromMaxIndexingThreads - if the delay should be applied from 
     *  when the dispatch slot queue request is made for the maximum number of 
     *  indexation threads.
     * @return false if any of the dispatchers could not be found
     */    
    public static boolean applyIndexDispatchDelayByServerAssignment(
        Id objectStoreId, Id indexAreaId, Id indexationId, long delayInMilliSeconds, boolean delayFromMaxIndexingThreads )
    {
        // Apply the delay setting to the targeted indexing area's dispatcher
        boolean ret = applyIndexDispatchDelay( objectStoreId, indexAreaId, indexationId, delayInMilliSeconds, delayFromMaxIndexingThreads );
        
        // Look up the ID for the TS server that is indexing the specified index area
        Id serverId = CSSActiveIndexingCache.getCachedServerId( indexationId );
        // With no cached server only the target dispatcher is delayed. Otherwise every index area
        // on that server is delayed, and one miss turns the result false without stopping the
        // rest.
        if( serverId != null )
        {
            // Get the index areas served by the TS server
            ArrayList<TextSearchIndexCache> indexCache = CSSActiveIndexingCache.getCacheEntriesForServer( serverId );
            Iterator<TextSearchIndexCache> iter = indexCache.iterator();
            
            // Loop through the cache entries, applying the delay to each 
            // associated indexing area's dispatcher.
            TextSearchIndexCache sic = null;
            while( iter.hasNext() )
            {
                sic = iter.next();                
                if( !applyIndexDispatchDelay( 
                    sic.getObjectStoreId(), sic.getIndexAreaId(), sic.getIndexId(), delayInMilliSeconds, delayFromMaxIndexingThreads ) )
                {
                    ret = false;
                }
            }
        }
        return ret;
    }
    
    // Finds the dispatcher that is configured for the specified index area, 
    // across all domains. This method will then invoke the dispatcher's 
    // applyIndexDispatchDelay method, passing in the specified parameters.
    private static boolean applyIndexDispatchDelay( Id objectStoreId, Id indexAreaId, Id indexationId, 
        long delayInMilliSeconds, boolean delayFromMaxIndexingThreads )
    {
        // Loop through each domain the CE can see 
        DomainContext orig = DomainContext.getCurrent();
        // Each domain is made current in turn, because the task lookup runs in the current domain.
        Iterator<DomainContext> diter = DomainContext.iterator();
        try
        {
            DomainContext ctx;
            List taskList;
            Iterator iter;
            while( diter.hasNext() )
            {
                ctx = diter.next();                
                DomainContext.setCurrent( ctx );                
                
                // Get tasks for current domain
                taskList = TaskManager.getObjectStoreTaskArray( objectStoreId, CSEDispatcherForSPI.class );
                // A domain with no dispatcher tasks for this object store is skipped.
                if( taskList == null )
                {
                    continue;
                }
                
                // Loop through tasks for current CE domain, looking for the 
                // dispatcher of the specified index area
                iter = taskList.iterator();
                CSEDispatcherForSPI disp;
                while( iter.hasNext() )
                {
                    disp = (CSEDispatcherForSPI) iter.next();
                    if( disp.getIndexAreaId().equals( indexAreaId ) )
                    {
                        // Update the indexing delay for the specified index only                         
                        disp.applyIndexDispatchDelay( indexationId, delayInMilliSeconds, delayFromMaxIndexingThreads );
                        // The search stops at the first dispatcher for the index area. Later
                        // domains are not searched.
                        return true;
                    }   
                }
            }   
            return false;
        }
        finally
        {
            // Restores the caller's domain on every exit, including the early return and
            // exceptions.
            DomainContext.setCurrent( orig );
        }
    }
}
