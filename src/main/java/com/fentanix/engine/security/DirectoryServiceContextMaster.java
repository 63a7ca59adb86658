/*
 * Keeps the server-wide principal and token cache settings in step with the global configuration,
 * and pushes changes into the provider cache of each domain context. The constructor reads the
 * configuration once when the domain exists and then registers for updates. On each update,
 * checkCacheSettings compares the four stored values with the last-seen ones, flags the ones that
 * differ and reports whether any did. gcdUpdated then has updateCacheSettings apply the flagged
 * values to every domain's cache, so the check must run before the push.
 */
package com.fentanix.engine.security;

import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;

import java.util.Iterator;

public class DirectoryServiceContextMaster extends DirectoryServiceContext {
    /**
     * Last values read from the cache configuration. The constructor sets them to -1, so the first
     * read counts as a change unless it also yields -1.
     */
    private volatile int lastPrinCacheTTL;
    private volatile int lastPrinCacheMaxSize;
    private volatile int lastTokenCacheTTL;
    private volatile int lastTokenCacheMaxSize;

    /**
     * These flags record which settings changed at the latest checkCacheSettings call.
     * updateCacheSettings reads them, so nothing may reset them between the check and the push in
     * gcdUpdated.
     */
    private volatile boolean updatePrinCacheTTL;
    private volatile boolean updatePrinCacheMaxSize;
    private volatile boolean updateTokenCacheTTL;
    private volatile boolean updateTokenCacheMaxSize;

    public DirectoryServiceContextMaster(DomainContext domCtx) {
        super(domCtx, false);

        // Reading the configuration here is best effort: any exception is only traced, and the
        // object is still registered as a listener. Values not yet read stay at -1, so the next
        // update treats them as changes.
        try {
            this.lastPrinCacheTTL = -1;
            this.lastPrinCacheMaxSize = -1;
            this.lastTokenCacheTTL = -1;
            this.lastTokenCacheMaxSize = -1;

            if (GCD.domainExists())
                checkCacheSettings();
        } catch (Exception ex) {
            if (logger.isDetailTraceEnabled())
                logger.traceDetail(ex.toString());
        }

        GCDHelper.addListener(this);
    }

    public void gcdUpdated() {
        // Caches are touched only when some setting changed, and super.gcdUpdated runs in every
        // case, after the caches.
        if (checkCacheSettings()) {
            // Push the changed cache settings to the provider cache of every domain context.
            Iterator<DomainContext> it = DomainContext.iterator();
            while (it.hasNext()) {
                DirectoryServiceContext ctx = it.next().getDirectoryContext();

                ProviderCache cache = ctx.getProviderCache();

                updateCacheSettings(cache);
            }
        }

        super.gcdUpdated();
    }

    private boolean checkCacheSettings() {
        
        // Clearing the flags first keeps a change from an earlier update from being pushed again.
        // When the configuration object is absent, all flags stay false and nothing is applied.
        updatePrinCacheTTL = false;
        updatePrinCacheMaxSize = false;
        updateTokenCacheTTL = false;
        updateTokenCacheMaxSize = false;

        GCDObject serverCacheConfiguration = ServerConfigHelper
                .getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);

        if (serverCacheConfiguration == null)
            return false;

        int tokenCacheMaxSize = serverCacheConfiguration.getIntegerValue(
                GCDAttributeId.USER_TOKEN_CACHE_MAX_ENTRIES, 0, 8192);
        int tokenCacheTTL = serverCacheConfiguration.getIntegerValue(
                GCDAttributeId.USER_TOKEN_CACHE_ENTRY_TTL, 0, 3600);
        
        // Example: if the stored token TTL moves from 600 to 900 while the max size stays the
        // same, only updateTokenCacheTTL becomes true and lastTokenCacheTTL becomes 900.
        if (tokenCacheMaxSize != lastTokenCacheMaxSize) {
            lastTokenCacheMaxSize = tokenCacheMaxSize;
            updateTokenCacheMaxSize = true;
        }
        if (tokenCacheTTL != lastTokenCacheTTL) {
            lastTokenCacheTTL = tokenCacheTTL;
            updateTokenCacheTTL = true;
        }

        int prinCacheMaxSize = serverCacheConfiguration.getIntegerValue(
                GCDAttributeId.PRINCIPAL_CACHE_MAX_ENTRIES, 0, 8192);
        int prinCacheTTL = serverCacheConfiguration.getIntegerValue(
                GCDAttributeId.PRINCIPAL_CACHE_ENTRY_TTL, 0, 3600);
        
        if (prinCacheMaxSize != lastPrinCacheMaxSize) {
            lastPrinCacheMaxSize = prinCacheMaxSize;
            updatePrinCacheMaxSize = true;
        }
        if (prinCacheTTL != lastPrinCacheTTL) {
            lastPrinCacheTTL = prinCacheTTL;
            updatePrinCacheTTL = true;
        }
        
        return updateTokenCacheTTL || updateTokenCacheMaxSize
            || updatePrinCacheTTL || updatePrinCacheMaxSize;
    }

    /**
     * Only flagged settings are applied, using the last-seen fields, so unchanged settings on each
     * cache are left as they are.
     */
    private void updateCacheSettings(ProviderCache cache) {
        if (updateTokenCacheTTL) {
            cache.setTokenCacheTTL(lastTokenCacheTTL);
        }
        if (updateTokenCacheMaxSize) {
            cache.setTokenCacheMaxSize(lastTokenCacheMaxSize);
        }
        if (updatePrinCacheTTL) {
            cache.setPrincipalCacheTTL(lastPrinCacheTTL);
        }
        if (updatePrinCacheMaxSize) {
            cache.setPrincipalCacheMaxSize(lastPrinCacheMaxSize);
        }
    }
}
