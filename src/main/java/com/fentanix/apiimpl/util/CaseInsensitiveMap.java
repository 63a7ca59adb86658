package com.fentanix.apiimpl.util;

import java.util.Locale;

/**
 * A {@link UtilityMap} whose String keys compare without regard to case ("Name", "NAME" and
 * "name" are one key). Entries keep the key as it was given.
 */
public class CaseInsensitiveMap extends UtilityMap
{
    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap()
    {
        super();
    }

    /**
     * @param initialCapacity the number of entries to make room for
     */
    public CaseInsensitiveMap(int initialCapacity)
    {
        super(initialCapacity);
    }

    protected Object normalizeKey(Object key)
    {
        return (key instanceof String) ? ((String) key).toUpperCase(Locale.ROOT) : key;
    }
}
