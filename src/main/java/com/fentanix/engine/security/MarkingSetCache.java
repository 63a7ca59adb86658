/*
 * Caches marking sets and, from its constructor onward, listens for GCD changes, rebuilding the
 * security server's marking-set cache through SecurityServer.setupMSCache(false) on each GCD
 * update.
 */
package com.fentanix.engine.security;

import com.fentanix.apiimpl.util.ConcurrentCache;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;

/**
 * A Marking Set cache that will repopulate itself whenever the GCD changes
 */
public class MarkingSetCache extends ConcurrentCache implements GCDListener {

    MarkingSetCache(boolean needsByValue, int ttlVal, int maxEntriesVal, String objectStoreName, 
            String cacheName, boolean pchMonitoringVal) {
        super(needsByValue, ttlVal, maxEntriesVal, objectStoreName, cacheName, pchMonitoringVal);
        GCDHelper.addListener(this);
    }
    
    @Override
    public void gcdUpdated() {
        SecurityServer.setupMSCache(false);
    }
}
