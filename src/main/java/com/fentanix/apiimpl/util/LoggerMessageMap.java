package com.fentanix.apiimpl.util;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * What the upgrade of each domain and object store reports: the recent upgrade messages, the
 * upgrade status, the asynchronous upgrade status and the schema revision, each by target key.
 * Shared by all threads of the server.
 */
public class LoggerMessageMap
{
    private static final HashMap domainMessages = new HashMap();
    private static final HashMap objectStoreMessages = new HashMap();

    private static final Map<String, Integer> domainUpgradeStatus = new HashMap<String, Integer>();
    private static final Map<String, Integer> objectStoreUpgradeStatus = new HashMap<String, Integer>();
    private static final Map<String, Integer> objectStoreAsyncUpgradeStatus = new HashMap<String, Integer>();
    private static final Map<String, String> objectStoreSchemaRevision = new HashMap<String, String>();

    /** Returns the upgrade messages of the domains, by key; callers lock the map to change it. */
    public static HashMap getDomainMassageMap()
    {
        return domainMessages;
    }

    /** Returns the upgrade messages of the object stores, by key; callers lock the map to change it. */
    public static HashMap getObjectStoreMassageMap()
    {
        return objectStoreMessages;
    }

    /** @throws NoSuchElementException if no status was set for the key */
    public static int getDomainUpgradeStatus(String key)
    {
        return getStatus(domainUpgradeStatus, key);
    }

    public static void setDomainUpgradeStatus(String key, int status)
    {
        setStatus(domainUpgradeStatus, key, status);
    }

    /** @throws NoSuchElementException if no status was set for the key */
    public static int getObjectStoreUpgradeStatus(String key)
    {
        return getStatus(objectStoreUpgradeStatus, key);
    }

    public static void setObjectStoreUpgradeStatus(String key, int status)
    {
        setStatus(objectStoreUpgradeStatus, key, status);
    }

    /** @throws NoSuchElementException if no status was set for the key */
    public static int getObjectStoreAsyncUpgradeStatus(String key)
    {
        return getStatus(objectStoreAsyncUpgradeStatus, key);
    }

    public static void setObjectStoreAsyncUpgradeStatus(String key, int status)
    {
        setStatus(objectStoreAsyncUpgradeStatus, key, status);
    }

    /** Returns the schema revision of the object store, or null if none was set. */
    public static String getObjectStoreSchemaRevision(String key)
    {
        synchronized (objectStoreSchemaRevision)
        {
            return objectStoreSchemaRevision.get(key);
        }
    }

    public static void setObjectStoreSchemaRevision(String key, String revision)
    {
        synchronized (objectStoreSchemaRevision)
        {
            objectStoreSchemaRevision.put(key, revision);
        }
    }

    private static int getStatus(Map<String, Integer> map, String key)
    {
        synchronized (map)
        {
            Integer status = map.get(key);
            if (status == null)
                throw new NoSuchElementException("No upgrade status for " + key);
            return status.intValue();
        }
    }

    private static void setStatus(Map<String, Integer> map, String key, int status)
    {
        synchronized (map)
        {
            map.put(key, Integer.valueOf(status));
        }
    }
}
