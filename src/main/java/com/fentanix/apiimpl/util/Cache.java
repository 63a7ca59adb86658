package com.fentanix.apiimpl.util;

/**
 * A cache of {@link CacheEntry} objects, found by key and, in caches created to need it, by value.
 */
public interface Cache
{
    /** Adds an entry, replacing the entry of the same key. */
    void add(CacheEntry entry);

    /** Returns the valid entry of the key, or null. */
    CacheEntry find(Object key);

    /** Returns the valid entry of the value (by equals), or null; null if not kept by value. */
    CacheEntry findByValue(Object value);

    /** Removes the entry of the key, if any. */
    void purge(Object key);

    /** Sets the number of entries kept; 0 or less for no limit. */
    void setMaxEntries(int maxEntries);
}
