package com.fentanix.engine.queueitem.classloader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class representing an entry in a cache, that can be
 * stored indefinitely if the user indicates so.  Entries in
 * this cache may specify a time-to-live (TTL), after which an
 * entry is considered 'stale'.  A stale entry will usually be
 * discarded by the user of this cache. So stale should not really
 * mean useless.
 */
public class Cache
{
    /** Time-to-Live (TTL) in  seconds */
    private long                    ttl                 = 0;

    /** Expiry Time (computed field) */
    private long                    ttlExpiry           = 0;

    /**
     * A separate lock object, so TTL updates do not contend with the lock that flush takes on the
     * entry itself.
     */
    private String                  syncTTLObj          = new String();

    /**
     * Default constructor for cache
     */
    Cache()
    {
        ttl = 0;
    }

    /**
     * Constructor for cache entry
     * @param ttl Time-to-Live (TTL) in seconds
     */
    Cache(long ttl)
    {
        this.ttl        = ttl;
        // The expiry is taken from the current time. For example, a TTL of 60 set at time T gives
        // T + 60000 ms.
        resetExpiration();
    }

    /**
     * Traverse a collection of cache entries to find which is least
     * recently cached. 
     *
     * This returns the oldest cache used 
     * entry by TTL. 
     * @param caches Collection of cache entries 
     * @return the least recently used or created cache entry, or null if none
     */
    protected static Cache findLRUCache(Iterator caches)
    {
        Cache result    = null;

        while (caches.hasNext())
        {
            Cache temp = (Cache)caches.next();
            // The first entry is always taken. After that, an entry replaces it only if its TTL is
            // nonzero and it expires earlier or the current choice never expires. An empty iterator
            // returns null.
            if ((result == null) || (
                (temp.ttl > 0) && ((result.ttl == 0) || (temp.ttlExpiry < result.ttlExpiry))))
            {
                result = temp;
            }
        }
        return result;
    }

    /**
     * Finds all expired items in a collection.
     * @param caches Collection of cache entries
     * @return list of all expired cache entries
     */
    protected static List findExpiredCache(Iterator caches)
    {
        ArrayList res = new ArrayList();
        while (caches.hasNext())
        {
            Cache temp = (Cache)caches.next();
            // Null elements are skipped rather than failing the scan.
            if (temp != null)
            {
                if (temp.isStale())
                {
                    res.add(temp);
                }
            }
        }

        return res;
    }

    /**
     * Resets the TTL for a CodeModule cache entry
     * @param ttl New TTL value in seconds
     */
    protected void resetTTL(long ttl)
    {
        synchronized(syncTTLObj)
        {
            this.ttl = ttl;
            resetExpiration();
        }
    }

    private void resetExpiration()
    {
        // A TTL of 0 means no expiry, so ttlExpiry stays 0. A TTL of 86400 gives now + 86,400,000
        // ms.
        ttlExpiry = (ttl != 0) ? (System.currentTimeMillis() + (ttl * 1000)) : 0;
    }

    /**
     * Flush this cache entry by resetting expiration time to the past.
     */
    protected synchronized void flush()
    {
        // An expiry of 0 makes isStale true on the next check, but only when the TTL is nonzero.
        ttlExpiry = 0;
    }

    /**
     * Determines if this cache entry has passed its TTL expiration.
     * If there is no TTL, the entry is considered never-expiring.
     */
    protected boolean isStale()
    {
        // The expiry instant itself already counts as stale.
        return ((ttl != 0) && (System.currentTimeMillis() >= ttlExpiry));
    }

}
