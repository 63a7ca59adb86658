package com.fentanix.engine.collaboration;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.util.Id;

import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is a thread- and transaction-safe utility for 
 * caching object store data in the collaboration handlers.
 * <p>
 * When only a single transaction exists within a thread, data can be added to 
 * and retrieved from a (presumably smaller) cache efficiently. However, when 
 * multiple transactions participate in a single thread, extra precaution must 
 * be taken to avoid returning any cached data associated with another 
 * transaction. This class provides that value
 * <p />
 * The class' parameterized types are used to identify
 * the cache's key type and the cache's value type.
 * <p />
 * It is easy to instantiate and use this class:
 * <pre><code>
 * HandlerTransactionSafeCache<String, Document> cache = new HandlerTransactionSafeCache<String, Document>();
 * 
 * // to retrieve a non-existent entry
 * String target = &quot;TS_X&quot;;
 * Document targetDocument = cache.find(objStoreId, target);
 * 
 * // to add a value for the target
 * Document targetDocument = (&lt;retrieve target document&gt;);
 * cache.add(objStoreId, target, targetDocument);
 * 
 * // to add or retrieve another value
 * String target2 = &quot;TS_Y&quot;;
 * Document targetDocument2 = cache.find(objStoreId, target2);
 * if (targetDocument2 == null)
 * {
 *     // if the cache returns null, then
 *     // we need to retrieve the target document
 *     targetDocument2 = (&lt;retrieve target2 document&gt;);
 *     cache.add(objStoreId, target2, targetDocument2);
 * }
 * 
 * // to retrieve the target document
 * Document targetDocument3 = cache.find(objStoreId, target);
 * </code></pre>
 */
public class HandlerTransactionSafeCache<K, V>
{
    /**
     * Entries stored outside any transaction, or promoted after a second transaction wrote the
     * same key. These are visible to every caller.
     */
    private ConcurrentHashMap<Id, ConcurrentHashMap<K, V>> objStoreNonTxCaches = new ConcurrentHashMap<Id, ConcurrentHashMap<K, V>>();
    /**
     * Entries tagged with the transaction key that added them. They are returned only to that same
     * transaction.
     */
    private ConcurrentHashMap<Id, ConcurrentHashMap<K, TxValue<V>>> objStoreTxCaches = new ConcurrentHashMap<Id, ConcurrentHashMap<K, TxValue<V>>>();

    /**
     * This private, utility class is used to store the cache value and the
     * transaction key. In this manner, the cache value can be verified to be
     * associated with the same transaction under which the cached value was
     * retrieved.
     */
    private static class TxValue<V>
    {
        private V value;
        private Object txKey;

        TxValue(V v, Object tk)
        {
            value = v;
            txKey = tk;
        }

        V getValue()
        {
            return value;
        }

        Object getTransactionKey()
        {
            return txKey;
        }
    }

    /**
     * Locates the cache for a specific ObjectStore by its ID, then
     * looks up a cached value by a given key only if the value was
     * added to the cache under the same transaction created by the
     * calling thread.
     * 
     * @param objStoreId         the ID of the ObjectStore for which to lookup a cache
     * @param key                the cache's key type (not null)
     * @return null if no value is found for the key under this transaction;
     *         the cached value otherwise
     */
    public V find(Id objStoreId, K key)
    {
        // The shared cache is checked first, so a value there is returned no matter which
        // transaction asks.
        ConcurrentHashMap<K, V> nonTxCache = getNonTxCache(objStoreId);
        V value = nonTxCache.get(key);
        if (value != null)
            return value;

        Object txKey = null;
        // A failure here, or a null key, is treated as a cache miss, never as an error.
        try {
            txKey = HandlerCallContext.getInstance().getTransactionKey();
        } catch (Throwable t) {
            // no transaction key can be obtained; treat as not cached
            return null;
        }
        if (txKey == null)
            return null;
        
        ConcurrentHashMap<K, TxValue<V>> txCache = getTxCache(objStoreId);

        TxValue<V> txValue = txCache.get(key);
        // A value added under a different transaction counts as a miss, so that transaction's data
        // is never returned to this one.
        if ((txValue != null) && txValue.getTransactionKey().equals(txKey))
            return txValue.getValue();
        
        // either no cached value exists, or the cached value
        // was added under a different transaction
        return null;
    }

    /**
     * Locates the cache for a specific ObjectStore by its ID, then
     * adds a key and value to that ObjectStore's cache.
     * Existing values under the same key are replaced.
     * Errors are logged, not thrown.
     * 
     * @param objStoreId         the ID of the ObjectStore that relates to this
     *                           cached value
     * @param key                the cache's key type (not null)
     * @param value              the non-null value to add to the cache
     */
    public void add(Id objStoreId, K key, V value)
    {
        ConcurrentHashMap<K, V> nonTxCache = getNonTxCache(objStoreId);

        ConcurrentHashMap<K, TxValue<V>> txCache = getTxCache(objStoreId);

        HandlerCallContext hcc = HandlerCallContext.getInstance();

        try {
            Object txKey = hcc.getTransactionKey();

            // Without a transaction the value goes to the shared cache. Any transaction-tagged
            // copy is dropped so it cannot shadow or contradict the shared value.
            if (txKey == null) {
                // no current transactions;
                // simply add to the nonTxCache
                nonTxCache.put(key, value);
                txCache.remove(key); // remove any suspect entry
            }
            else {
                TxValue<V> txValue = txCache.get(key);
                // When a second transaction writes a key that another transaction already tagged,
                // the new value is moved to the shared cache and the tagged entry is removed.
                if ((txValue != null) && 
                    (! txValue.getTransactionKey().equals(txKey))) {
                	// this item in suspect;
                	// promote to the nonTxCache
                	nonTxCache.put(key, value);
                	txCache.remove(key);
                }
                else {
                    // either no such txValue exists;
                	// or the value was added under this transactionKey;
                	txValue = new TxValue<V>(value, txKey);
                    txCache.put(key, txValue);
                }
            }
        } catch (Throwable t) {
            // Failures are only logged. The caller carries on, and later lookups simply miss.
            hcc.logError("Unable to add to transaction-safe cache due to error " + t.getMessage());
        }
    }

    /**
     * Retrieves the non-transaction-safe cache for the corresponding
     * ObjectStore ID, creating it on first use.
     * 
     * @param objStoreId
     * @return a non-null ConcurrentHashMap
     */
    private ConcurrentHashMap<K, V> getNonTxCache(Id objStoreId)
    {
        ConcurrentHashMap<K, V> nonTxCache = objStoreNonTxCaches.get(objStoreId);

        if (nonTxCache == null) {
            nonTxCache = new ConcurrentHashMap<K, V>();
            objStoreNonTxCaches.putIfAbsent(objStoreId, nonTxCache);

            nonTxCache = objStoreNonTxCaches.get(objStoreId);
        }

        return nonTxCache;
    }

    /**
     * Retrieves the transaction-safe cache for the corresponding
     * ObjectStore ID, creating it on first use.
     * 
     * @param objStoreId
     * @return a non-null ConcurrentHashMap
     */
    private ConcurrentHashMap<K, TxValue<V>> getTxCache(Id objStoreId)
    {
        ConcurrentHashMap<K, TxValue<V>> txCache = objStoreTxCaches.get(objStoreId);

        if (txCache == null) {
            txCache = new ConcurrentHashMap<K, TxValue<V>>();
            objStoreTxCaches.putIfAbsent(objStoreId, txCache);

            txCache = objStoreTxCaches.get(objStoreId);
        }

        return txCache;
    }

}
