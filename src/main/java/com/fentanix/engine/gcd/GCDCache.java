package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * Holds the GCDVersion for one epoch. A primary cache starts empty, and a transient cache is
 * derived from a primary or from a placeholder.
 */
class GCDCache
{
    private static final Logger logger = Logger.getLogger(GCDCache.class,
            SubSystem.GCD);

    private boolean isTransient;
    private boolean freshTransient;
    private GCDVersion cachedVersion;

    GCDCache()
    {
        this.isTransient = false;
        this.freshTransient = false;
        this.cachedVersion = null;
    }

    /**
     * Creates a transient cache. With no primary, a placeholder version with epoch -1 makes the
     * first checkAndReload reload for any other database epoch.
     */
    GCDCache(GCDCache primaryCache)
    {
        this.isTransient = true;

        if (primaryCache == null)
        {
            this.freshTransient = false;
            cachedVersion = new GCDVersion();
            cachedVersion.setEpoch(-1);
        }
        else
        {
            // Marks the transient as holding the primary's version until the first checkAndReload.
            // If the primary has no version yet, cachedVersion stays null.
            this.freshTransient = true;

            if (primaryCache.cachedVersion != null)
            {
                this.cachedVersion = new GCDVersion(primaryCache.cachedVersion);
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("GCDCache: created transient version ("
                            + cachedVersion + ") from primary version ("
                            + primaryCache.cachedVersion + ") epoch = "
                            + cachedVersion.getEpoch());
            }
        }
    }

    protected boolean isTransient()
    {
        return isTransient;
    }

    protected boolean isFreshTransient()
    {
        return freshTransient;
    }

    protected GCDVersion getVersion()
    {
        return this.cachedVersion;
    }

    /**
     * Clears the fresh-transient flag on every call. A reload happens whenever the cached epoch
     * differs from the given one, whether it is lower or higher.
     */
    protected GCDVersion checkAndReload(long epoch,
            GCDPersistence gcdPersistence)
    {
        // if this was a fresh transient, we now know that a change has occured
        // in the primary database and the epoch has changed with respect to
        // the version from which this transient version was created. So at this
        // point we do not need to query the database to ensure we have the
        // most current version.
        this.freshTransient = false;

        if ((this.cachedVersion == null) ||
                (this.cachedVersion.getEpoch() != epoch))
        {
            //
            // Either the new epoch is greater, or this transient version was
            // never set
            // with a an actual epoch since we have to reload the version
            // information.
            //
            if (this.cachedVersion != null)
            {
                // A cached epoch higher than the database epoch is logged without checking the
                // trace level, and is then reloaded like any other mismatch.
                if (this.cachedVersion.getEpoch() > epoch)
                {
                    logger.traceDetail("checkAndReload: cachedVersion ("
                            + cachedVersion + ") "
                            + "epoch ("
                            + cachedVersion.getEpoch()
                            + ") "
                            + "> "
                            + "DB epoch("
                            + epoch
                            + ")! isTransient = "
                            + isTransient
                            + ", RELOADING");
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("checkAndReload: cachedVersion ("
                                + cachedVersion + ") "
                                + "epoch ("
                                + cachedVersion.getEpoch()
                                + ") "
                                + "< "
                                + "DB epoch("
                                + epoch
                                + "), isTransient = "
                                + isTransient
                                + ", RELOADING");
                    }
                }
            }

            // A non-null version read from persistence replaces cachedVersion, even when its epoch
            // equals the cached one.
            GCDVersion version = reload(gcdPersistence.getVersion());
            if (version != null)
                this.cachedVersion = version;
        }

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("checkAndReload: returning cachedVersion ("
                    + cachedVersion + "), " + "epoch = "
                    + cachedVersion.getEpoch() + ", isTransient = "
                    + isTransient);
        }
        return this.cachedVersion;
    }

    /**
     * Adopts version when it is non-null and either nothing is cached or the epochs differ. It
     * returns the argument, not cachedVersion.
     */
    protected GCDVersion reload(GCDVersion version)
    {
        if (version != null &&
                (this.cachedVersion == null ||
                        this.cachedVersion.getEpoch() != version.getEpoch()))
        {

            if (logger.isDetailTraceEnabled())
            {
                long cachedVersionEpoch = cachedVersion != null ? cachedVersion
                        .getEpoch() : -1;

                logger.traceDetail("GCDCache.reload: resetting cached version "
                        + "to version (" + version + ") " + "epoch: "
                        + version.getEpoch() + ", " + "previously cachedVersion ("
                        + cachedVersion + ") " + "epoch: " + cachedVersionEpoch
                        + ", " + "isTransient: " + isTransient());
            }

            this.cachedVersion = version;
        }
        else if (null == this.cachedVersion)
        {
            // if the cache was null and we re-queried and got null, there is
            // no useful diagnostic information, so we throw an internal
            // exception to mark the point of failure
            throw new EngineRuntimeException(
                    ExceptionCode.GCD_UNEXPECTED_STATE, (Exception) null);
        }

        return version;
    }
}
