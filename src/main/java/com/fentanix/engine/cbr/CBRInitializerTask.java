/*
 * Runs CBR startup work as a scheduled background task. initialize starts CSEManager once, after
 * the base task has initialized, and then sets up CBRFileInfo. Each unitOfWork refreshes the
 * broker cache and returns the delay in milliseconds until the next run, shortening it after a
 * failure. shutdown stops CSEManager and clears the flag, so a later initialize call starts it
 * again.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.br.CBRFileInfo;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

/**
 * This task does all of the CBR initialization we need to do
 * at server startup.
 * 
 */
public class CBRInitializerTask extends ScheduledBackgroundTask
{
    private static Logger logger =
        Logger.getLogger(CBRInitializerTask.class,
            SubSystem.CBR);
    
    /**
     * Normal refresh interval in seconds, read from configuration with a default of 7200;
     * unitOfWork converts it to milliseconds.
     */
    final static int cacheUpdateIntervalSecs = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.brokerCacheRefreshSeconds", 7200);
    /**
     * Shorter interval in seconds, default 600, used when a refresh reports failure or throws, so
     * a failed refresh is retried sooner.
     */
    final static int cacheUpdateIntervalSecsOnError = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.brokerCacheRefreshSecondsOnError", 600);
    
    /**
     * Set only after CSEManager.start returns normally and cleared by shutdown; while it is false,
     * each initialize call repeats the startup work.
     */
    boolean initialized = false;
    
    // CBRInitializerTask name
    protected String getName(Id id, String name)
    {
        return "CBRInitializerTask: " + name;
    }

    // CBRInitializerTask logger
    protected Logger getLogger()
    {
        return logger;
    }

    public boolean initialize(Id id, GCDObject config)
    {
        if (!initialized)
        {
            // If the base task fails to initialize, CSEManager is not started and initialized
            // stays false, so this call returns false.
            if (super.initialize(id, config))
            {

                try
                {
                    CSEManager.start();
                    initialized = true;
                    
                    if (CBRConfiguration.isVDCInvalidLCSEConfiguration())
                    {
                        logger.error("A Legacy Content Engine (LCSE) Verity Domain Configuration object is configured.  LCSE is not supported in this release. Please check the documentation for the procedure to decommission LCSE and delete the appropriate objects.");                    
                    
                    }

                }
                catch (Exception e)
                {
                        logger.error("CBRInitializerTask start call out exception:"
                            + e.getMessage(), e);
                }
            }
            
            // Runs on every call made while initialized was false at entry, even if the base init
            // or start failed; a failure here is only logged and does not change the return value.
            try
            {
                CBRFileInfo.init();
            }
            catch (Exception e)
            {
                logger.error("Failed to initialize CBRFileInfo component; CBR may have trouble identifing file types ", e);
            }
        }
        return initialized;
    }

    public void shutdown()
    {
        try
        {
            CSEManager.stop();
        }
        catch (Exception e)
        {
            logger.error("CBRInitializerTask stop call out exception:"
                + e.getMessage(), e);
        }
        // Cleared even if stop threw, so the next initialize call runs start again.
        initialized = false;
        super.shutdown();
    }
    
    public long unitOfWork(Id id, GCDObject subsystemConfig)
    {
        // Seconds until the next cache refresh; returned in milliseconds
        // to determine our next wakeup time
        long currentWaitTime = cacheUpdateIntervalSecs;
        try
        {
            // The cache is refreshed only when the K2 Verity jar is installed; otherwise the
            // normal interval is kept.
            if (CBRConfiguration.isK2VerityJarInstalled() && !BrokerCache.refreshCache())
            {
                currentWaitTime = cacheUpdateIntervalSecsOnError;
            }
        }
        catch (Exception e)
        {
            logger.error("CBRInitializerTask exception:" + e.getMessage(), e);
            currentWaitTime = cacheUpdateIntervalSecsOnError;
        }
        // For example, 7200 seconds gives 7,200,000 ms and 600 seconds gives 600,000 ms.
        return (currentWaitTime * 1000);
    }
}
