package com.fentanix.engine.comm;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.gcd.GCDHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Chooses a server URL for a site, preferring servers not recently marked unavailable and picking
 * at random among those that qualify.
 */
public class CommURLSelector {


    // how often one checks for unavailable servers
    private static final int UNAVAILABLE_SERVER_CHECK_MS = ConfigValueLookup.getValueAsInt("ServerComm.UnavailableServerCheckSecs", 600) * 1000; // 600 seconds or 10 minutes

    // URL of servers that we know are unavailable with the time they were marked unavailable
    // <url, entry>
    private static Map<String, UnavailableServerCacheEntry> unavailableServerCache = Collections.synchronizedMap(new HashMap<String, UnavailableServerCacheEntry>());

    // random object - used to assign requests to servers
    private static Random rand = new Random(System.currentTimeMillis());

    /**
     * Marking a URL again replaces its entry and restarts its timeout.
     */
    public static void addUnavailableServer(String serverURL) {
        unavailableServerCache.put(serverURL, new UnavailableServerCacheEntry(serverURL, System.currentTimeMillis()));
    }

    /**
     * This method is used to get a new URL for the site when a server fails during processing.  In this case a
     * different server within the site must be selected.
     * @param siteId
     * @param unavailableURL - the server that we know is unavailable
     * @param unavailableURLs - other servers that should not be used
     * @return
     */
    public static String getAlternateURLForSite(Id siteId, String unavailableURL, List<String> unavailableURLs) {
        // mark this url as bad
        addUnavailableServer(unavailableURL);
        // The caller's list is modified. It must be non-null and mutable, and it accumulates
        // failed URLs across retries.
        unavailableURLs.add(unavailableURL);

        // get another server for this site
        return getURLForSite(siteId, unavailableURLs);
    }
    /**
     * Get a URL for a given site.  This method checks for whether a server is available
     * or not.  Those servers not currently available are not selected.
     * @param siteId
     * @return
     */
    public static String getURLForSite(Id siteId) {
        return getURLForSite(siteId, null);
    }


    /**
     * Helper method to get a URL for a given site.  This method checks for whether a server is available
     * or not.  Those servers not currently available are not selected.  This method
     * takes in a list of exclude list of URLs - that is a list of URLs that should not be selected.
     * @param siteId
     * @param excludedURLs - list of URLs that should NOT be selected.  Ignored if null.
     * @return
     */
    private static String getURLForSite(Id siteId, List<String> excludedURLs) {
        List<String> urls = GCDHelper.getServerCommunicationURLsForSite(siteId);
        int numURLs = urls.size();

        // no URLs - no choice to be made
        if (numURLs == 0) {
            return null;
        }
        // only one URL, no real functionality in choosing -- return it.
        else if (numURLs == 1) {
            // A single URL is returned even if it is in the unavailable cache; only the exclude
            // list can suppress it.
            String url = urls.get(0);
            // do not return one that is on the exclude list
            if (excludedURLs != null && excludedURLs.contains(url))
                return null;
            else
                return url;
        }

        List<String> availableURLs = new LinkedList<String>();

        String oldestUnavailableURL = null;
        // -1 means no URL that is still unavailable has been seen yet.
        long oldestEntryTime = -1;

        for (String url : urls) {
            // ignore URLs on the exclude list
            if (excludedURLs != null && excludedURLs.contains(url))
                continue;

            // check if a server is unavailable
            UnavailableServerCacheEntry entry = unavailableServerCache.get(url);

            if (entry == null) {
                // not in unavailable list - assume its available and include it
                availableURLs.add(url);
                continue;
            } else {
                // check if time to clear it.  If so, clear it and use it.
                long entryTime = entry.getEntryTime();
                long timeSinceEntry = System.currentTimeMillis() - entryTime;

                // The configured value is in seconds and is multiplied by 1000; the default of 600
                // gives 600000 ms. An older entry is dropped and the URL is tried again.
                if (timeSinceEntry > UNAVAILABLE_SERVER_CHECK_MS) {
                    unavailableServerCache.remove(url);
                    availableURLs.add(url);
                } else {
                    // its in unavailableServerCache, see if it is the oldest so far.
                    if (oldestEntryTime == -1 || entryTime < oldestEntryTime) {
                        oldestEntryTime = entryTime;
                        oldestUnavailableURL = url;
                    }
                }
            }


        }

        // Falls back to the earliest-marked URL; null if every URL was excluded.
        if (availableURLs.size() == 0) {
            // there are no URLs to choose from that are believed to be available - so best to try
            // the one that entered the unavailable list the longest time ago.  If all URLs are
            // excluded then oldestUnavailableURL will be null here.
            return oldestUnavailableURL;
        } else if (availableURLs.size() == 1) {
            // one choice - go with it.
            return availableURLs.get(0);
        } else {
            // random server in available list
            return availableURLs.get(rand.nextInt(availableURLs.size()));
        }
    }


    // Entry for the connect error cache
    static class UnavailableServerCacheEntry {
        private String serverURL = null;
        private long entryTime;

        public UnavailableServerCacheEntry(String serverURL, long entryTime) {
            this.serverURL = serverURL;
            this.entryTime = entryTime;
        }

        /**
         * The Id of an entry is its URL.
         */
        public Object getId() {
            return serverURL;
        }

        public long getEntryTime() {
            return entryTime;
        }
    }
}
