package com.fentanix.apiimpl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of one transaction, used by one thread: entries never expire and are not limited in
 * number. When the transaction commits, its entries are moved to the shared cache through
 * {@link #iterator()}.
 */
public class TransientCache implements Cache
{
    private final Map<Object, CacheEntry> byKey = new LinkedHashMap<Object, CacheEntry>();
    private final Map<Object, CacheEntry> byValue;

    /**
     * @param needsByValue whether entries are also found by value
     */
    public TransientCache(boolean needsByValue)
    {
        this.byValue = needsByValue ? new HashMap<Object, CacheEntry>() : null;
    }

    public void add(CacheEntry entry)
    {
        CacheEntry old = byKey.put(entry.getId(), entry);
        if (old != null && byValue != null && old.getValue() != null && byValue.get(old.getValue()) == old)
            byValue.remove(old.getValue());
        if (byValue != null && entry.getValue() != null)
            byValue.put(entry.getValue(), entry);
    }

    public CacheEntry find(Object key)
    {
        return byKey.get(key);
    }

    public CacheEntry findByValue(Object value)
    {
        return (byValue == null || value == null) ? null : byValue.get(value);
    }

    public void purge(Object key)
    {
        CacheEntry e = byKey.remove(key);
        if (e != null && byValue != null && e.getValue() != null && byValue.get(e.getValue()) == e)
            byValue.remove(e.getValue());
    }

    /** A transient cache keeps all entries of its transaction; the limit does not apply. */
    public void setMaxEntries(int maxEntries)
    {
    }

    /** Returns the entries, in the order they were added; the iterator works on a copy. */
    public Iterator<CacheEntry> iterator()
    {
        return new ArrayList<CacheEntry>(byKey.values()).iterator();
    }
}
