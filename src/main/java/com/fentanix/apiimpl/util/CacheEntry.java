package com.fentanix.apiimpl.util;

/**
 * An entry of a {@link Cache}: a value found by the key {@link #getId()}, and, in caches that
 * look up by value, by {@link #getValue()}. The cache keeps the time the entry expires.
 */
public abstract class CacheEntry
{
    /** When the entry stops being valid, in milliseconds; 0 for never. Set by the cache. */
    long expiresAt = 0;

    /** Returns the key of the entry. */
    public abstract Object getId();

    /** Returns the value of the entry, by which caches that need it look the entry up. */
    public abstract Object getValue();

    /** Returns when the entry expires, in milliseconds; 0 for never. */
    public long getExpiry()
    {
        return expiresAt;
    }

    /** Sets when the entry expires, in milliseconds; a time already past, such as 1, expires it. */
    public void setExpiry(long expiresAt)
    {
        this.expiresAt = expiresAt;
    }
}
