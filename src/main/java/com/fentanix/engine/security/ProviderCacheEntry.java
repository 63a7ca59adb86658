package com.fentanix.engine.security;

import com.fentanix.apiimpl.util.CacheEntry;

/**
 * Cache entry class.
 *
 */
public class ProviderCacheEntry extends CacheEntry {
    private Object id = null;
    private Object value = null;

    /**
     * Construct a cache entry.
     * @param secId
     * @param value
     */
    public ProviderCacheEntry(Object secId, Object value)
    {
        // secId is the key: a SecurityId or a lower-cased name.
        this.id = secId;
        // May be null, which marks a negative entry.
        this.value = value;
    }

    public Object getId() {
        return this.id;
    }
    
    @Override
	public Object getValue() {
        return this.value;
    }
}
