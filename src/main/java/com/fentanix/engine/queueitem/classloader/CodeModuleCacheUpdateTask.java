package com.fentanix.engine.queueitem.classloader;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

/**
 * Scheduled task that periodically removes expired code module cache
 * entries and checks the URI caches of the remaining ones.
 */
public class CodeModuleCacheUpdateTask extends ScheduledBackgroundTask
{
    /** Default value to check cache expiry - 3 hours */
    private static final long default_checkInterval     = 3 * 1000 * 60 * 60;

    /** Current value to use for checking interval */
    private static final long       checkInterval   
        = ConfigValueLookup.getValueAsLong("com.fentanix.engine.CodeModuleCacheUpdateTaskInterval", default_checkInterval);

    /** General engine logger */
    private static Logger logger = Logger.getLogger(CodeModuleCacheUpdateTask.class, SubSystem.CodeModule);

    /** Returns our name */
    protected String getName(Id domainId, String subSystemName)
    {
        return "CodeModuleCacheUpdateTask";
    }

    /**
     * Returns Logger for this class
     */
    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * Performs a one-time initialization.  This cleans the
     * URI cache temporary files.
     */
    public boolean initialize(Id domainId, GCDObject subsystemConfig)
    {
        // Do a cleanup of URI user cache data if found any.
        ContentCache.cleanURICacheTempFiles();

        // Leftover URI cache temp files are removed before base initialization, before any code
        // module is loaded.
        return super.initialize(domainId, subsystemConfig);
    }

    /**
     * Checks for expired code module cache entries and returns the
     * interval until the next check.
     */
    public long unitOfWork(Id domainId, GCDObject subsystemConfig)
    {
        try
        {
            // Removes stale entries and then checks URI caches on the rest, all under the
            // CodeModuleCache class lock.
            CodeModuleCache.checkExpiredCache();
        }
        catch (Throwable t)
        {
            // Catching every Throwable keeps the task scheduled, so one failed pass does not stop
            // later checks.
            getLogger().warn(getName(null, null) + " failed unexpectedly when checking expiration.  Continuing... ", t);
        }

        // In milliseconds. The default is 3 * 1000 * 60 * 60 = 10,800,000 (3 hours), and it can be
        // overridden by the config property.
        return checkInterval;
    }
}
