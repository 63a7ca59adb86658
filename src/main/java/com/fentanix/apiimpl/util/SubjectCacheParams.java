package com.fentanix.apiimpl.util;

/**
 * The settings of the cache of authenticated subjects: its maximum number of entries and the
 * seconds an entry stays valid. The server updates them when its cache configuration changes.
 */
public class SubjectCacheParams
{
    private static volatile int maxEntries = 0x2000;
    private static volatile int ttlSeconds = 3600;

    public static int getMaxEntries()
    {
        return maxEntries;
    }

    public static void setMaxEntries(int entries)
    {
        maxEntries = entries;
    }

    /** Returns the seconds an entry stays valid. */
    public static int getTTL()
    {
        return ttlSeconds;
    }

    public static void setTTL(int seconds)
    {
        ttlSeconds = seconds;
    }
}
