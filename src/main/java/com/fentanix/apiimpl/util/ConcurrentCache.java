package com.fentanix.apiimpl.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache shared by threads. Entries expire a number of seconds after they are added (no expiry
 * for a TTL of 0), and the least recently used entry is dropped when more than the maximum number
 * of entries would be kept (no limit for 0). A cache created with <code>needsByValue</code> also
 * finds entries by their value. With monitoring on, hits, misses and drops are counted for
 * {@link #dumpInfo()}.
 */
public class ConcurrentCache implements Cache
{
    private final boolean needsByValue;
    private int ttlSeconds;
    private int maxEntries;
    private final String objectStoreName;
    private final String cacheName;
    private final String groupName;
    private final boolean monitoring;

    /** Entries by key, least recently used first. */
    private final LinkedHashMap<Object, CacheEntry> byKey = new LinkedHashMap<Object, CacheEntry>(16, 0.75f, true);
    /** Entries by value, if needed. */
    private final Map<Object, CacheEntry> byValue;

    private long hits, misses, drops;

    /**
     * Creates an unnamed cache without monitoring.
     * @param needsByValue whether entries are also found by value
     * @param ttlSeconds the seconds an entry stays valid; 0 for ever
     * @param maxEntries the number of entries kept; 0 for no limit
     */
    public ConcurrentCache(boolean needsByValue, int ttlSeconds, int maxEntries)
    {
        this(needsByValue, ttlSeconds, maxEntries, null, null, false);
    }

    /**
     * Creates a cache.
     * @param needsByValue whether entries are also found by value
     * @param ttlSeconds the seconds an entry stays valid; 0 for ever
     * @param maxEntries the number of entries kept; 0 for no limit
     * @param objectStoreName the object store the cache is for, for {@link #dumpInfo()}; may be null
     * @param cacheName the name of the cache, for {@link #dumpInfo()}; may be null
     * @param monitoring whether hits, misses and drops are counted
     */
    public ConcurrentCache(boolean needsByValue, int ttlSeconds, int maxEntries, String objectStoreName,
                           String cacheName, boolean monitoring)
    {
        this(needsByValue, ttlSeconds, maxEntries, objectStoreName, cacheName, null, monitoring);
    }

    /**
     * Creates a cache that belongs to a named group of caches.
     * @param needsByValue whether entries are also found by value
     * @param ttlSeconds the seconds an entry stays valid; 0 for ever
     * @param maxEntries the number of entries kept; 0 for no limit
     * @param objectStoreName the object store the cache is for, for {@link #dumpInfo()}; may be null
     * @param cacheName the name of the cache, for {@link #dumpInfo()}; may be null
     * @param groupName the name of the group of caches, for {@link #dumpInfo()}; may be null
     * @param monitoring whether hits, misses and drops are counted
     */
    public ConcurrentCache(boolean needsByValue, int ttlSeconds, int maxEntries, String objectStoreName,
                           String cacheName, String groupName, boolean monitoring)
    {
        this.groupName = groupName;
        this.needsByValue = needsByValue;
        this.ttlSeconds = ttlSeconds;
        this.maxEntries = maxEntries;
        this.objectStoreName = objectStoreName;
        this.cacheName = cacheName;
        this.monitoring = monitoring;
        this.byValue = needsByValue ? new HashMap<Object, CacheEntry>() : null;
    }

    public synchronized void add(CacheEntry entry)
    {
        entry.expiresAt = (ttlSeconds > 0) ? System.currentTimeMillis() + ttlSeconds * 1000L : 0;
        CacheEntry old = byKey.put(entry.getId(), entry);
        if (old != null && old != entry)
            removeValue(old);
        if (byValue != null && entry.getValue() != null)
            byValue.put(entry.getValue(), entry);
        trim();
    }

    public synchronized CacheEntry find(Object key)
    {
        CacheEntry e = byKey.get(key);
        if (e != null && isExpired(e))
        {
            remove(e);
            e = null;
        }
        if (monitoring)
        {
            if (e != null)
                hits++;
            else
                misses++;
        }
        return e;
    }

    public synchronized CacheEntry findByValue(Object value)
    {
        if (byValue == null || value == null)
            return null;
        CacheEntry e = byValue.get(value);
        if (e != null && isExpired(e))
        {
            remove(e);
            e = null;
        }
        if (e != null)
            byKey.get(e.getId());   // counts as a use
        if (monitoring)
        {
            if (e != null)
                hits++;
            else
                misses++;
        }
        return e;
    }

    public synchronized void purge(Object key)
    {
        CacheEntry e = byKey.get(key);
        if (e != null)
            remove(e);
    }

    /** Removes the given entry, if it is the one cached under its key. */
    public synchronized void removeCacheEntry(CacheEntry entry)
    {
        if (byKey.get(entry.getId()) == entry)
            remove(entry);
    }

    public synchronized void setMaxEntries(int maxEntries)
    {
        this.maxEntries = maxEntries;
        trim();
    }

    public synchronized int getMaxEntries()
    {
        return maxEntries;
    }

    /** Sets the seconds entries added from now on stay valid; 0 for ever. */
    public synchronized void setTTL(int ttlSeconds)
    {
        this.ttlSeconds = ttlSeconds;
    }

    public synchronized int getTTL()
    {
        return ttlSeconds;
    }

    /** Returns the number of entries the cache holds. */
    public synchronized int size()
    {
        return byKey.size();
    }

    /** Returns a line about the cache: its name, size, limits and (with monitoring) counts. */
    public synchronized String dumpInfo()
    {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (groupName != null)
            sb.append(groupName).append(": ");
        if (cacheName != null)
            sb.append(cacheName).append(' ');
        if (objectStoreName != null)
            sb.append("(").append(objectStoreName).append(") ");
        sb.append("entries=").append(byKey.size());
        sb.append(" max=").append(maxEntries);
        sb.append(" ttl=").append(ttlSeconds);
        if (needsByValue)
            sb.append(" byValue");
        if (monitoring)
            sb.append(" hits=").append(hits).append(" misses=").append(misses).append(" drops=").append(drops);
        sb.append(']');
        return sb.toString();
    }

    private boolean isExpired(CacheEntry e)
    {
        return e.expiresAt != 0 && System.currentTimeMillis() >= e.expiresAt;
    }

    private void remove(CacheEntry e)
    {
        byKey.remove(e.getId());
        removeValue(e);
    }

    private void removeValue(CacheEntry e)
    {
        if (byValue != null && e.getValue() != null && byValue.get(e.getValue()) == e)
            byValue.remove(e.getValue());
    }

    /** Drops the least recently used entries above the maximum. */
    private void trim()
    {
        if (maxEntries <= 0)
            return;
        Iterator<CacheEntry> it = byKey.values().iterator();
        while (byKey.size() > maxEntries && it.hasNext())
        {
            CacheEntry e = it.next();
            it.remove();
            removeValue(e);
            if (monitoring)
                drops++;
        }
    }
}
