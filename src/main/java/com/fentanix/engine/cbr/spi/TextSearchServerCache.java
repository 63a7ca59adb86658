package com.fentanix.engine.cbr.spi;

import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.constants.TextSearchServerMode;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache of the Text Search Servers available to an ObjectStore.
 */
public class TextSearchServerCache
{
    protected static final Logger logger =
        Logger.getLogger(TextSearchServerCache.class, SubSystem.CBR);

    /**
     * Both maps are static, so they are shared by every object store in this JVM. They are keyed
     * by server Id. This map holds the time before which the server is not retried. The mark
     * methods keep a server in at most one of the two maps: each one puts it in its own map and
     * removes it from the other.
     */
    private static Map<Id,Date> unavailableServers = new ConcurrentHashMap<Id,Date>();
    /**
     * Holds the time after which a server last seen as up must be pinged again. Until then
     * isServerUp trusts the cached result without contacting the server.
     */
    private static Map<Id,Date> availableServers = new ConcurrentHashMap<Id,Date>();    
    private static final int SERVER_RETRY_INTERVAL_INDEX_FAILURE;    
    
    static{
        // Read once when the class is loaded; later changes to the setting take effect only after
        // a restart.
        SERVER_RETRY_INTERVAL_INDEX_FAILURE = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexFailureServerRetryIntervalInMin", 20);
    }
    
    private static final String CASCADE_CONNECT_FAILURE = "D0058E.CONNECT_FAILURE";
    private static final String CASCADE_CONNECT_FAILURE1 = "IQQD0058E";
    private static final String CASCADE_CONNECT_FAILURE2 = "java.net.ConnectException";
    
    /**
     * Get a TextSearchServer from the GCD. The status and availability are checked.
     * If either makes the server unsuitable for use, null returned.
     * @param tsServerId  the Id of the Text Search Server to retrieve.
     * @return the server's data, null if not suitable for use.
     */
    public static TextSearchServerData getTextSearchServer(Id tsServerId)
    {
        GCDObject gcdObj = GCDHelper.getTextSearchServer(tsServerId);
        if(gcdObj == null){
            return null;
        }
        
        TextSearchServerData tsServer = new TextSearchServerData(gcdObj);

        TextSearchServerStatus status = tsServer.getStatus();
                
        // Get server status
        // Verify the server is not disabled
        boolean returnServer = true;
        // Only DISABLED is rejected, so any other status passes. Elsewhere in this class ENABLED
        // is required instead.
        if(TextSearchServerStatus.DISABLED.equals(status)){
            returnServer = false;
        }
        else if(isUnavailable(tsServer)){
            returnServer = false;
        }

        if(returnServer){
            return tsServer;
        }
        else{
            return null;
        }
    }
    
    
    /**
     * Get a TextSearchServer from the GCD. Do not check status or mode.
     * @param tsServerId  the Id of the Text Search Server to retrieve.
     * @return the server's data, null if not found.
     */    public static TextSearchServerData getTextSearchServerAsIs(Id tsServerId)
    {
        GCDObject gcdObj = GCDHelper.getTextSearchServer(tsServerId);
        if(gcdObj == null){
            return null;
        }
        return new TextSearchServerData(gcdObj);
    }
    
    /**
     * Get all text search servers in same affinity group.
     * @param siteId
     * @param agId
     * @return a list of text search server data
     */
    public static List<TextSearchServerData> getTextSearchServersInAffinityGroup(Id siteId, Id agId){
        List<TextSearchServerData> tsServerList = getAllServersInSite(siteId);
        List<TextSearchServerData> serversInAG = new ArrayList<TextSearchServerData>();
        
        Iterator<TextSearchServerData> iter = tsServerList.iterator();
        while (iter.hasNext()) {
            TextSearchServerData tsServer = iter.next();
            Id agIdOfTS = tsServer.getAffinityGroupId();
            // The mode is not checked here, so index-only servers are included. isServerUp may
            // ping each enabled, affinity-matching server.
            TextSearchServerStatus status = tsServer.getStatus();                    
            // Get server status
            // Verify the server is not disabled
            if(TextSearchServerStatus.ENABLED.equals(status)           
                    && CSEIndexAreaCache.canAssignServerToIndex(agIdOfTS, agId) 
                    && isServerUp(tsServer)){
                serversInAG.add(tsServer);
            }          
        }
        return serversInAG;
    }       

    /**
     * Get a TextSearchServer from the GCD. Only status check.
     * @param tsServerId the server to fetch.
     * @return the server's data, null if not suitable for use.
     */
    public static TextSearchServerData getUnavailableTextSearchServer(Id tsServerId)
    {
        GCDObject gcdObj = GCDHelper.getTextSearchServer(tsServerId);
        if(gcdObj == null){
            return null;
        }
        
        TextSearchServerData tsServer = new TextSearchServerData(gcdObj);

        TextSearchServerStatus status = tsServer.getStatus();
                
        // Get server status
        // Verify the server is not disabled
        boolean returnServer = true;
        if(TextSearchServerStatus.DISABLED.equals(status)){
            returnServer = false;
        }

        if(returnServer){
            return tsServer;
        }
        else{
            return null;
        }
    }

    /**
     * Get a TextSearchServer from the GCD for query only operations. 
     * @param iac the index area cache for the object store
     * @param preferredServer
     * @param excludedServers
     * @param affinityGroupIdOfIA
     * @return the server's data, or null if not suitable.
     */

    public static TextSearchServerData getAvailableSearchServer(CSEIndexAreaCache iac,
            Id preferredServer, List<Id> excludedServers, Id affinityGroupIdOfIA)
    {
        TextSearchServerData searchServer = null;

        // If a preferred server was specified, see if it is still available.
        // If not also in the exclude servers list, we can reuse the server.
        List<TextSearchServerData> searchServers = getSearchServersInAffinityGroup(iac.getSiteId(), affinityGroupIdOfIA);
        if(preferredServer != null)
        {
            Iterator<TextSearchServerData> iter = searchServers.iterator();
            while (iter.hasNext())
            {
                TextSearchServerData tsServer = iter.next();
                if(tsServer.getObjectId().equals(preferredServer))
                {
                    // An excluded preferred server is removed from the candidate list, so the
                    // random pick below cannot choose it again.
                    if(isExcludedServer(tsServer, excludedServers))
                    {
                        iter.remove();
                    }
                    else
                    {
                        searchServer = tsServer;
                    }
                    break;
                }
            }
        }
        
        // Pick the next search server available in the same AG if we haven't
        // found one already
        while(searchServer == null && searchServers.size() > 0)
        {
            int idx = CSEIndexAreaCache.rand.nextInt(searchServers.size());
            // Removing each drawn candidate means every server is tried at most once, so the loop
            // ends when the list runs out.
            TextSearchServerData tsServer = searchServers.remove(idx);
            
            // If not in the excluded servers list, use this server.
            // Otherwise ignore this server for searching.
            if(isExcludedServer(tsServer, excludedServers))
            {
                continue;
            }
            
            searchServer = tsServer;
            break;
        }

        // In case there is no Server available, search all unavailable servers
        // Start picking them off the list and pinging the servers.
        // When a server is found, mark it as available again.
        if(searchServer == null)
        {
            // The lock only serializes these fallback scans with each other and with the one in
            // getAvailableIndexServer. The mark methods change the map without it. Iterating a
            // ConcurrentHashMap key set while markServerAsAvailable removes keys is allowed; the
            // iterator is weakly consistent and throws no ConcurrentModificationException.
            synchronized(unavailableServers)
            {
                Set<Id> serverSet = unavailableServers.keySet();
                Iterator<Id> iter = serverSet.iterator();
                while(iter.hasNext())
                {
                    Id serverId = iter.next();
                    // getUnavailableTextSearchServer filters out only DISABLED servers; it does
                    // not consult either map, so servers marked unavailable still come back here.
                    // Excluded servers and servers whose mode does not allow searching are skipped.
                    TextSearchServerData tsServer = getUnavailableTextSearchServer(serverId);
                    if(tsServer != null && !isExcludedServer(tsServer, excludedServers) &&
                        ( TextSearchServerMode.INDEX_AND_SEARCH.equals(tsServer.getMode()) ||
                          TextSearchServerMode.SEARCH.equals(tsServer.getMode()) ))
                    {
                        if(tsServer.isServerUp())
                        {
                            // A server that answers is marked available even when its affinity
                            // group does not fit. The scan then goes on, so one call can revive
                            // several servers.
                            markServerAsAvailable(tsServer);
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("TextSerachServerCache.getAvailableSearchServer: " +
                                                   "Found Unvailable server that is now working: " + tsServer);
                            }
                            if(CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupIdOfIA))
                            {
                                searchServer = tsServer;
                                break;
                            }
                        }
                    }
                }
            }
        }
        
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("TextSerachServerCache.getAvailableSearchServer: " + searchServer);
        }
        
        return searchServer;
    }

    /**
     * Check to see if the specified server is in the excluded servers list.
     * @param tsServer the server to check
     * @param excludedServers the list of excluded server Ids
     * @return true if the server is in the exclude list
     */
    private static boolean isExcludedServer(TextSearchServerData tsServer,
                                            List<Id> excludedServers)
    {
        // A null or empty list excludes nothing.
        if(excludedServers == null || excludedServers.isEmpty())
        {
            return false;
        }
        else
        {
            Id tsServerId = tsServer.getObjectId();
            Iterator<Id> iter = excludedServers.iterator();
            while(iter.hasNext())
            {
                Id excludedServerId = iter.next();
                if(tsServerId.equals(excludedServerId))
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Mark a server as needing to go offline.
     * Will not try using server again until timer expires.
     * @param tsServer the server to mark
     */
    public static void markServerAsUnavailable(TextSearchServerData tsServer)
    {
        markServerUnavailable(tsServer, false); 
    }
    
    /**
     * Mark a server as needing to go offline for indexing requests.
     * Will not try using server again until timer expires.
     * @param tsServer the server to mark
     */    
    public static void markServerUnavailable(TextSearchServerData tsServer, boolean indexingFailure)
    {
        if(tsServer != null)
        {            
            // Put server offline for an interval.
            Date nextRetryTime = new Date(System.currentTimeMillis() + getUnavailableRetryInterval(indexingFailure));
            unavailableServers.put(tsServer.getObjectId(), nextRetryTime);
            availableServers.remove(tsServer.getObjectId());
            if(logger.isDetailTraceEnabled())
            {
                logger.traceDetail("TextSearchServerCache.markServerAsUnavailable: " + tsServer.toString() +
                                    "; nextRetryTime=" + CSEIndexAreaCache.dateFormatter.format(nextRetryTime));
            }
        }
    }
    
    /**
     * Mark a server as being able to serve document requests.
     * Will not check to see if is is available for that long.
     * @param tsServer the server to mark
     */
    public static void markServerAsAvailable(TextSearchServerData tsServer)
    {
        if (tsServer != null)
        {
            // The trace is written only when the server was actually in the unavailable map. The
            // ping deadline is reset on every call.
            Date retryDate = unavailableServers.remove(tsServer.getObjectId());
            if(retryDate != null){
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("TextSearchServerCache.markServerAsAvailable: " + tsServer.toString() +
                                       " automatically changing status to Enabled.");
                }
            }

            Date nextPingTime = new Date(System.currentTimeMillis() + getAvailablePingInterval());
            availableServers.put(tsServer.getObjectId(), nextPingTime);
        }
    }

    /**
     * Is it ok to use this server?
     * @param tsServer
     * @return true if okay to use, else false if server should be avoided.
     */
    public static boolean isServerUp(TextSearchServerData tsServer)
    {
        // An expired unavailable entry is re-checked inside isUnavailable first. A server it
        // revives gets a fresh ping deadline, so the code below uses the cached result.
        if(isUnavailable(tsServer))
        {
            return false;
        }
        
        boolean isUp = true;
        
        // If the next ping time is in the future and server is not in unavailable
        // servers cache, we have been in contact with the server recently.
        // If the time has expired, keep contacting until server is up.
        Date nextPingTime = availableServers.get(tsServer.getObjectId());
        // A server in neither map, never seen since startup, is pinged at once, and the result is
        // cached either way.
        if(nextPingTime != null)
        {
            Date currentTime = new Date();
            if(currentTime.after(nextPingTime))
            {
                if(tsServer.isServerUp())
                {
                    isUp = true;
                    markServerAsAvailable(tsServer);
                }
                else
                {
                    isUp = false;
                    markServerAsUnavailable(tsServer);
                }
            }
            else
            {
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("TextSearchServerCache.isServerUp: Using cached serverUp value of true for " +
                                       tsServer);
                }
                
                isUp = true;
            }
        }
        // Need to ping the server now, and cache the results
        else
        {
            if(tsServer.isServerUp())
            {
                isUp = true;
                markServerAsAvailable(tsServer);
            }
            else
            {
                isUp = false;
                markServerAsUnavailable(tsServer);
            }
        }
        
        return isUp;
    }

    /**
     * Retrieve a list of all Text Search Servers in the current server's site.
     * Even those that are disabled will be included.
     * @return a list of all physical Text Search Servers
     */    
    public static List<TextSearchServerData> getAllServersInCurrentSite()
    {
        // Only look for servers in our site.
        Id currentSite = GCDHelper.getServerSiteId();
        
        // Retrieve the list of all CBRTextSearchServer objects - unfiltered.
        return getAllServersInSite(currentSite);
    }
    
    /**
     * Retrieve a list of all Text Search Servers in the specified site.
     * Even those that are disabled will be included.
     * @param siteId a site to search
     * @return a list of all physical Text Search Servers
     */    
    private static List<TextSearchServerData> getAllServersInSite(Id siteId)
    {
        // Retrieve all Text Search Servers.
        List tsServerList = GCDHelper.getTextSearchServers();
        List<TextSearchServerData> serverDataList = new ArrayList<TextSearchServerData>(tsServerList.size());
        
        // Loop through all servers to find those in our site.
        Iterator iter = tsServerList.iterator();
        while (iter.hasNext())
        {
            GCDObject gcdObj = (GCDObject)iter.next();
            TextSearchServerData tsServer = new TextSearchServerData( gcdObj );
            
            // Only place in our site on list.
            if ( tsServer.getSiteId().equals(siteId) )
            {
                serverDataList.add(tsServer);
            }
        }
        
        return serverDataList;
    }

    
    /**
     * Count the available search servers in the specified site
     * and in the same affinity group.
     * @param siteId a site to search
     * @param affGroupId the affinity group
     * @return the number of available search servers
     */    
    public static int getNumSearchServers(Id siteId, Id affGroupId)
    {
        // Retrieve search servers in the same affinity group
        List<TextSearchServerData> searchServers = getSearchServersInAffinityGroup(siteId, affGroupId);
        // getSearchServersInAffinityGroup always returns a list, possibly empty. Counting it may
        // still ping servers whose retry time has passed.
        if (searchServers == null)
        	return 0;
        else
        	return searchServers.size();
    }    
    
    /**
     * Retrieve a list of all Text Search Servers in the specified site
     * that can be used for searching.
     * Status and Mode attributes are checked.
     * @return a list of all physical Text Search Servers
     */    
    public static List<TextSearchServerData> getSearchServers(Id siteId)
    {
        return getSearchServers(getAllServersInSite(siteId));
    }    
    
    /**
     * Cull out of the list that host unavailable or searching not enabled.
     * @param servers - The cluster to select from.
     * @return a list of all physical Text Search Servers
     */    
    private static List<TextSearchServerData> getSearchServers(List<TextSearchServerData> servers)
    {
        // Remove all servers that aren't supported for the current operation.
        List<TextSearchServerData> searchServers = new ArrayList<TextSearchServerData>();
        Iterator<TextSearchServerData> iter = servers.iterator();
        while (iter.hasNext())
        {
            TextSearchServerData tsServer = iter.next();

            // Get server status and mode
            TextSearchServerStatus status = tsServer.getStatus();
            TextSearchServerMode mode = tsServer.getMode();
        
            // Remove servers not in the correct config or state.
            // Verify the server supports searching and is enabled.
            if ( !TextSearchServerMode.INDEX_AND_SEARCH.equals(mode) &&
                 !TextSearchServerMode.SEARCH.equals(mode) )
            {
                continue;
            }
            if ( !TextSearchServerStatus.ENABLED.equals(status) )
            {
                continue;
            }
            // Checked last, so a possible ping is spent only on servers that already pass the mode
            // and status checks.
            if( isUnavailable(tsServer) )
            {
                continue;
            }

            searchServers.add(tsServer);
        }
        
        return searchServers;
    }

    /**
     * Get all enabled and available servers that can be assigned to the
     * affinity group of the index area.
     * @param osId
     * @param indexAreaId
     * @return a list of suitable full text server data objects.
     */
	public static List<TextSearchServerData> getTextSearchServersByIndexArea(Id osId, Id indexAreaId) {
		// Make sure we have the CSE index area data
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        CmTextSearchIndexArea ia = iac.getIndexArea(indexAreaId);
        Id affinityGroupId = CSEIndexAreaCache.getAffinityGroupIdByIndexArea(ia);
		Id siteId = iac.getSiteId();
		List<TextSearchServerData> searchAndIndexServers = new ArrayList<TextSearchServerData>();
        Iterator<TextSearchServerData> iter = null;
        List<TextSearchServerData> servers = getAllServersInSite(siteId);
        iter = servers.iterator();
        while (iter.hasNext()){
            TextSearchServerData tsServer = iter.next();
            TextSearchServerStatus status = tsServer.getStatus();
            // No mode check here, so index-only and search-only servers both qualify.
            if (TextSearchServerStatus.ENABLED.equals(status) && !isUnavailable(tsServer)
                    && CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupId)) {
                searchAndIndexServers.add(tsServer);
            }
        }
		return searchAndIndexServers;
	}

    /**
     * Get all search servers in the site that can be assigned to the affinity group.
     * @param siteId
     * @param affinityGroupId
     * @return a list of suitable full text server data objects.
     */
    private static List<TextSearchServerData> getSearchServersInAffinityGroup(Id siteId, Id affinityGroupId)
    {
        List<TextSearchServerData> searchServers = new ArrayList<TextSearchServerData>();
        Iterator<TextSearchServerData> iter = null;
        List<TextSearchServerData> servers = getAllServersInSite(siteId);
        iter = servers.iterator();
        while (iter.hasNext())
        {
            TextSearchServerData tsServer = iter.next();
            TextSearchServerStatus status = tsServer.getStatus();
            TextSearchServerMode mode = tsServer.getMode();
            if ( !TextSearchServerMode.INDEX_AND_SEARCH.equals(mode) &&
                 !TextSearchServerMode.SEARCH.equals(mode) )
            {
                continue;
            }

            if (TextSearchServerStatus.ENABLED.equals(status) && !isUnavailable(tsServer)
                    && CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupId))
            {
                searchServers.add(tsServer);
            }
        }
        
        return searchServers;
    }
    
    public static boolean isUnavailable(TextSearchServerData tsServer)
    {
        boolean isUnavailable = false;
              
        // This check has side effects. Once the retry time has passed it pings the server over the
        // network and moves the server to whichever map the result calls for. Callers that loop
        // over many servers may therefore make several pings. The argument must not be null.
        Date nextRetryTime = unavailableServers.get(tsServer.getObjectId());
        if(nextRetryTime != null)
        {
            Date currentTime = new Date();

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("TextSearchServerCache: Considering unavailable server. " + tsServer.toString() +
                                   "; nextRetryTime=" + CSEIndexAreaCache.dateFormatter.format(nextRetryTime) +
                                   "; currentTime=" + CSEIndexAreaCache.dateFormatter.format(currentTime));
            }
            
            if(currentTime.after(nextRetryTime))
            {
                if(tsServer.isServerUp())
                {
                    isUnavailable = false;
                    markServerAsAvailable(tsServer);
                }
                else
                {
                    isUnavailable = true;
                    // A failed re-check always re-marks with the ordinary interval, even if the
                    // server was first marked after an indexing failure. For example, a 20-minute
                    // indexing mark is followed by 2-minute retries (with the defaults) while the
                    // server stays down.
                    markServerAsUnavailable(tsServer);
                }
            }
            else
            {
                isUnavailable = true;
            }
        }
        
        return isUnavailable;
    }
    
    /**
     * Return the unavailable retry interval. The value is taken from the server's
     * configuration using ConfigValueLookup.getValueAsLong().
     * @return interval in milli-seconds
     */
    private static long getUnavailableRetryInterval(boolean indexingFailure)
    {
    	if(indexingFailure){
    		// The setting is in minutes. The default 20 gives 20 * 60 * 1000 = 1,200,000 ms.
    		return (SERVER_RETRY_INTERVAL_INDEX_FAILURE * 60 * 1000);
    	}    	
        // Default 120000 ms, i.e. 2 minutes between retries of an unavailable server.
        return ConfigValueLookup.getValueAsLong("CBR.TS.UnavailableRetryInterval", 120000L);
    }
    
    /**
     * Return interval between consecutive attempts to ping the server.
     * @return interval in milli-seconds
     */
    private static long getAvailablePingInterval()
    {
        // Default 10000 ms: a server seen as up is trusted for 10 seconds before it is pinged
        // again.
        return ConfigValueLookup.getValueAsLong("CBR.TS.AvailablePingInterval", 10000L);
    }

    /**
     * Return an index server to connect to for indexing the indexArea.
     * @param osId the Id of the ObjectStore that hosts the indexArea
     * @param indexArea the indexArea of interest
     * @param forcePing - true to perform a Heartbeat request to the selected server to confirm availability
     * @return a host to connect to. null- if no available server found
     */
    static TextSearchServerData getAvailableIndexServer(Id osId, CmTextSearchIndexArea indexArea, boolean forcePing)
    {
        TextSearchServerData indexServer = null;
        
        // Make sure we have the CSE index area data
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);

        List<TextSearchServerData> indexServers = getIndexServersInAffinityGroup(iac, indexArea, forcePing, true);
        
        //Try to find one anyway... in case of heartbeat failure.
        if(indexServers.isEmpty())
        {
            // Entered only when no enabled, affinity-matching index server passed the check. The
            // return inside the block yields null when no unavailable index-capable server answers
            // a ping, and the random pick below is skipped.
            synchronized(unavailableServers)
            {
                Set<Id> serverSet = unavailableServers.keySet();
                Iterator<Id> it = serverSet.iterator();
                Id affinityGroupIdOfIA = CSEIndexAreaCache.getAffinityGroupIdByIndexArea(indexArea);
                while (it.hasNext())
                {
                    Id serverId = it.next();
                    TextSearchServerData tsServer = getUnavailableTextSearchServer(serverId);
                    if( tsServer != null &&
                        ( TextSearchServerMode.INDEX_AND_SEARCH.equals(tsServer.getMode()) || 
                          TextSearchServerMode.INDEX.equals(tsServer.getMode()) ) &&
                        CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupIdOfIA))
                    {
                        if(tsServer.isServerUp())
                        {
                            markServerAsAvailable(tsServer);
                            if (logger.isDetailTraceEnabled())
                            {
                                logger.traceDetail("getAvailableIndexServer: Found Unvailable server that is now working: " + tsServer);
                            }
                            indexServer = tsServer;
                            break;
                        }
                    }
                }
                return indexServer;
            }
        }
        
        
        if(indexServers.size() == 1 )
		{
			indexServer = indexServers.get(0);
		}
		else
		{
			// With several candidates, one is chosen uniformly at random on each call; nextInt
			// requires a size above zero, which the isEmpty branch above ensures.
			int idx = CSEIndexAreaCache.rand.nextInt(indexServers.size());
			indexServer = indexServers.get(idx);            
		}
        return indexServer;
    }
    
    /**
     * Return all available servers that can be used for indexing documents in the specified site.
     * @param siteId
     * @return a list of suitable full text server data objects.
     */
    static List<TextSearchServerData> getAvailableIndexServers(Id siteId)
    {
        List<TextSearchServerData> servers = getAllServersInSite(siteId);
        List<TextSearchServerData> indexServers = new ArrayList<TextSearchServerData>();
        
        Iterator<TextSearchServerData> iter = servers.iterator();
        while (iter.hasNext()){
            TextSearchServerData tsServer = iter.next();
            TextSearchServerStatus status = tsServer.getStatus();
            TextSearchServerMode mode = tsServer.getMode();
            
            if ( !TextSearchServerMode.INDEX_AND_SEARCH.equals(mode) &&
                 !TextSearchServerMode.INDEX.equals(mode) ){
                continue;
            }

            // isUnavailable is evaluated only for enabled servers, so disabled ones are never
            // pinged here.
            if (TextSearchServerStatus.ENABLED.equals(status)
                    && !isUnavailable(tsServer))
            {
                // Servers configured for indexing
                indexServers.add(tsServer);
            }
        }

        return indexServers;
    }

    /**
     * Get all servers that could be used for indexing documents per affinity group.
     * @param indexId
     * @param osId
     * @return a list of suitable full text server data objects.
     */
    static List<TextSearchServerData> getIndexServersInAffinityGroup(Id indexId, Id osId)
    {
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        CmTextSearchIndexArea indexArea= CSEIndexAreaCache.getIndexAreaByIndexationId(osId, indexId);
        // Forces pings and allows warnings, unlike the variant taking an index area Id.
        return getIndexServersInAffinityGroup(iac, indexArea, true, true);
    }
    
    
    /**
     * Get all servers that could be used for indexing documents per affinity group.
     * @param indexAreaId
     * @param indexAreaName
     * @param osId
     * @param osName
     * @return a list of suitable full text server data objects.
     */
    public static List<TextSearchServerData> getIndexServersInAffinityGroupByIndexAreaId(Id indexAreaId, String indexAreaName, Id osId, String osName, boolean logWarn)
    {
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        CmTextSearchIndexArea indexArea= iac.getIndexArea(indexAreaId);
        if (indexArea == null){
            logger.info("Can not retrieve CSS indexing servers as Index Area: " + indexAreaName + " on Object Store: " + osName + " is no longer available.");
            // A new empty list is returned rather than null, so callers can iterate without a
            // check.
            return new ArrayList<TextSearchServerData>();
        }
        
        // forcePing is false, so only servers whose retry time has passed are contacted.
        return getIndexServersInAffinityGroup(iac, indexArea, false, logWarn);
    }

    /**
     * Get a list of suitable full text server data objects.
     * @param iac - The index area cache for the OS
     * @param indexArea - The selected index area
     * @param forcePing - true to perform a Heartbeat request to the servers
     * @return a list of suitable full text server data objects.
     */
    private static List<TextSearchServerData> getIndexServersInAffinityGroup(CSEIndexAreaCache iac, 
                                                                             CmTextSearchIndexArea indexArea,
                                                                             boolean forcePing, 
                                                                             boolean logWarn)
    {
        List<TextSearchServerData> indexServers = new ArrayList<TextSearchServerData>();
        Iterator<TextSearchServerData> iter = null;
        Id affinityGroupIdOfIA  = CSEIndexAreaCache.getAffinityGroupIdByIndexArea(indexArea);
        Id  siteId = iac.getSiteId();
        List<TextSearchServerData> servers = getAllServersInSite(siteId);
        iter = servers.iterator();

        int affinityGroupMismatch = 0;
        int numIndexingServers = 0;
        while (iter.hasNext())
		{
            TextSearchServerData tsServer = iter.next();
            TextSearchServerStatus status = tsServer.getStatus();
            TextSearchServerMode mode = tsServer.getMode();

            if ( !TextSearchServerMode.INDEX_AND_SEARCH.equals(mode) &&
                 !TextSearchServerMode.INDEX.equals(mode) )
			{
                continue;
            }
            
            // Counts every server that can index, whatever its status, while affinityGroupMismatch
            // counts only enabled ones. For example, three index servers with one disabled and two
            // enabled in other groups give 3 and 2. The null-group warning then stays silent.
            ++numIndexingServers;
            if (TextSearchServerStatus.ENABLED.equals(status))
            {
                if(CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupIdOfIA))
                {
                    // Servers configured for indexing
                    if(forcePing)
                    {
                        if(isServerUp(tsServer))
                        {
                            indexServers.add(tsServer);
                        }
                    }
                    else
                    {
                        if(!isUnavailable(tsServer))
                        {
                            indexServers.add(tsServer);
                        }
                    }
                }
                else
                {
                    ++affinityGroupMismatch;
                }
            }
        }
        
        // Warnings are logged only when nothing was found and at least one enabled server was
        // rejected for its affinity group alone.
        if(logWarn && indexServers.isEmpty() && affinityGroupMismatch > 0){
            if(affinityGroupIdOfIA == null){
                if(numIndexingServers == affinityGroupMismatch){
                    logger.warn("Index area " + indexArea.get_DisplayName() + " has no affinity group configured, but all Content Search Servers are configured for indexing with affinity groups.");
                }
            }
            else{
                logger.warn("Index area " + indexArea.get_DisplayName() + " has an affinity group configured, but no Content Search Server is configured for indexing with that affinity group.");
            }
        }
        return indexServers;
    }
    

    /**
     * Get a count of all servers (even those that might be considered unavailable self healing) 
     * that could be used for indexing documents per affinity group.
     */
    public static int countAllIndexServersInAffinityGroup(Id indexAreaId, String indexAreaName, Id osId, String osName)
    {
        CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        CmTextSearchIndexArea indexArea= iac.getIndexArea(indexAreaId);
        if (indexArea == null){
            logger.info("Can not retrieve CSS indexing servers as Index Area: " + indexAreaName + " on Object Store: " + osName + " is no longer available.");
            // -1 tells a missing index area apart from a real count of zero.
            return -1;
        }
        
        int count = 0;
        
        Iterator<TextSearchServerData> iter = null;
        Id affinityGroupIdOfIA  = CSEIndexAreaCache.getAffinityGroupIdByIndexArea(indexArea);
        Id  siteId = iac.getSiteId();
        List<TextSearchServerData> servers = getAllServersInSite(siteId);
        iter = servers.iterator();
        while (iter.hasNext())
		{
            TextSearchServerData tsServer = iter.next();
            TextSearchServerStatus status = tsServer.getStatus();
            TextSearchServerMode mode = tsServer.getMode();

            if(!( TextSearchServerMode.INDEX_AND_SEARCH.equals(mode) || TextSearchServerMode.INDEX.equals(mode) )){
                continue;
            }
            
            // Neither map is consulted and nothing is pinged, so servers currently marked
            // unavailable are counted too.
            if (TextSearchServerStatus.ENABLED.equals(status) && 
                   CSEIndexAreaCache.canAssignServerToIndex(tsServer.affinityGroupId, affinityGroupIdOfIA))
            {
                // Servers configured for indexing
                ++count;
            }
        }
        return count;
    }

    /**
     * Check the exception to see if it should be treated as a connection failure for CBR purposes.
     * Typically a CBRSystemException with a cascade exception support either D0058E.CONNECT_FAILURE
     * or java.net.ConnectException.
     * 
     * @param ert The EngineRuntimeException to check
     * @return true when the exception indicates a connection failure to the text search server.
     */
    public static boolean isTextSearchServerConnectFailure(EngineRuntimeException ert)
    {
        // ert must not be null. This exception code is treated as a connect failure without
        // looking at the cause chain.
        ExceptionCode exCode = ert.getExceptionCode();
        if(ExceptionCode.CBR_TS_ACCESSING_TEXT_SEARCH_SERVER_FAILED.equals(exCode)){
            return true;
        }
        
        boolean isConnectFailure = false;
        Throwable t = ert;
        // Walks the exception and each cause. The loop ends when getCause returns null, and
        // Throwable returns null when an exception is its own cause.
        while(t != null){
            // Generally we expect an EngineRuntimeException to be thrown with ConnectionREfused as cascade
            if(t instanceof ConnectException){
                isConnectFailure = true;
                break;
            }
            String msg = t.getMessage();
            // If the exception or cascade has a message containing one of the known connect failure
            // strings, we should treat it as connection failure
            if( msg != null && (msg.contains(CASCADE_CONNECT_FAILURE) || msg.contains(CASCADE_CONNECT_FAILURE1) || msg.contains(CASCADE_CONNECT_FAILURE2)) ){
                if(logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("isTextSearchServerConnectFailure: Detected connect failure in exception message [" + msg + "]");
                }
                isConnectFailure = true;
                break;
            }
            t = t.getCause();
        }
        return isConnectFailure;
    }

}
