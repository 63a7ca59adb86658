package com.fentanix.engine.util;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.apiimpl.util.SubjectCacheParams;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;

/**
 * Adds a listener that will react when the cache size or ttl is changed.
 */
public class SubjectCacheListener implements GCDListener
{
    private static Logger logger = Logger.getLogger(SubjectCacheListener.class, SubSystem.Engine);

    /**
     * Callback when the cache params are changed. update the subject cache new values
     */
    @Override
    public void gcdUpdated()
    {
        // When no server cache configuration object exists, both values go back to these defaults.
        // The same defaults are passed as fallbacks when the attributes are read.
        int newTTL = 3600; // default ttl.
        int newSize = 0x2000;

        // get the new properties
        GCDObject serverCacheConfiguration = ServerConfigHelper
                .getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
        if (serverCacheConfiguration != null)
        {
            newSize = serverCacheConfiguration.getIntegerValue(
                    GCDAttributeId.SUBJECT_CACHE_MAX_ENTRIES, 0, 0x2000);
            newTTL = serverCacheConfiguration.getIntegerValue(
                    GCDAttributeId.SUBJECT_CACHE_ENTRY_TTL, 0, 3600);
        }

        // Each setting is compared and applied on its own, and only when it changed, so an
        // unrelated GCD update leaves the subject cache untouched.
        if (SubjectCacheParams.getMaxEntries() != newSize)
        {
            // cache size is changed. update the map size
            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary("Subject cache Max entries was changed from: "
                        + SubjectCacheParams.getMaxEntries() + " to " + newSize);
            }
            SubjectCacheParams.setMaxEntries(newSize);
        }

        if (SubjectCacheParams.getTTL() != newTTL)
        {
            // ttl is changed. update the ttl
            if (logger.isSummaryTraceEnabled())
            {
                logger.traceSummary("Subject cache TTL was changed from:  "
                        + SubjectCacheParams.getTTL() + " to " + newTTL);
            }
            SubjectCacheParams.setTTL(newTTL);
        }
    }
}
