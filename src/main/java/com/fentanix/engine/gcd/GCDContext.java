/*
 * Keeps the per-domain GCD state: which persistence, database or local file copy, is in use, plus
 * the primary cache, the load flags and listeners told about new epochs. The constructor calls
 * initialize, which demands both data source names and prepares file persistence under the
 * domain's temporary directory. It then tries the database and falls back to the file copy when
 * the database or its data source cannot be reached. switchToFileMode and returnToDatabaseMode
 * later swap gcdPersistence between the two, restoring the prior choice when their checks fail.
 * notifyListeners compares epochs so that listeners hear of each rise only once.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GCDContext
{
    private static final Logger logger = Logger.getLogger(GCD.class,
            SubSystem.GCD);

    private DomainContext domainContext;   
    /**
     * Volatile because the switch methods replace it while other threads read it through
     * getGCDPersistence. It is only ever set to one of the two fields below.
     */
    private volatile GCDPersistence gcdPersistence;
    /**
     * Stays null if the database was unreachable at startup; returnToDatabaseMode creates it on
     * demand.
     */
    private GCDDBPersistence gcdDBPersistence;
    private GCDLocalFilePersistence gcdLocalFilePersistence;
    private volatile GCDCache primaryCache;

    /**
     * Baseline for notifyListeners. The first call only records its epoch, and after that
     * listeners fire only for a higher one.
     */
    private long epochAtLastNotification;
    private boolean initialLoad;
    /**
     * Weak references, so registering does not keep a listener alive; entries that have been
     * cleared are pruned while notifying.
     */
    private List<WeakReference<GCDListener>> listeners;

    private boolean isLoaded;
    private boolean isAvailable;
    private String name;
    
    private Semaphore loadLock;
    
    /**
     * Null until isVerityConfigured first runs, after which that answer is kept for the life of
     * this object.
     */
    private Boolean verityConfigured;

    public GCDContext(DomainContext domCtx)
    {
        // A new primary cache that is not transient and has no version yet.
        primaryCache = new GCDCache();
        epochAtLastNotification = 1;
        initialLoad = true;
        listeners = Collections
                .synchronizedList(new LinkedList<WeakReference<GCDListener>>());
        
        isLoaded = false;
        isAvailable = false;
        name = null;
        
        loadLock = new Semaphore();
        
        verityConfigured = null;
        
        domainContext = domCtx;
        initialize();
    }
    
    public DomainContext getDomainContext()
    {
        return domainContext;
    }

    public GCDPersistence getGCDPersistence()
    {
        return gcdPersistence;
    }

    public GCDDBPersistence getGCDDBPersistence()
    {
        return gcdDBPersistence;
    }

    public GCDLocalFilePersistence getGCDLocalFilePersistence()
    {
        return gcdLocalFilePersistence;
    }

    public GCDCache getPrimaryCache()
    {
        return primaryCache;
    }

    public void setPrimaryCache(GCDCache cache)
    {
        primaryCache = cache;
    }
    
    public boolean isLoaded()
    {
        return isLoaded;
    }

    public boolean isAvailable()
    {
        return isAvailable;
    }

    public String getName()
    {
        return name;
    }
    
    public Semaphore getLoadLock()
    {
        return loadLock;
    }

    public void setState(boolean isLoaded, boolean isAvailable, String name)
    {
        this.isLoaded = isLoaded;
        this.isAvailable = isAvailable;
        this.name = name;
    }

    /**
     * Switches only if a local copy with an epoch above 0 exists, and refuses when Verity is
     * configured; that check reads the GCD, so it reads the local copy. gcdDBPersistence is kept so
     * returnToDatabaseMode can switch back.
     */
    public boolean switchToFileMode()
    {
        Integer latestEpoch = gcdLocalFilePersistence.getLatestEpoch();
        if (latestEpoch == null || latestEpoch.intValue() <= 0)
        {
            return false;
        }
        GCDPersistence priorPersistence = gcdPersistence;
        gcdPersistence = gcdLocalFilePersistence;
        if (isVerityConfigured())
        {
            gcdPersistence = priorPersistence;
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Switch to a file-based copy of the GCD is being prevented due to the existence of a Verity configuration.");
            }
            
            return false;
        }
        
        logger.warn("The GCD database is not available.  A file-based copy of the GCD will be used but updates to GCD objects will not be allowed.");
        return true;
    }

    public boolean returnToDatabaseMode()
    {
        // Already on the database, so there is nothing to probe.
        if (gcdPersistence instanceof GCDDBPersistence)
        {
            return true;
        }
        
        GCDPersistence priorPersistence = gcdPersistence;
        try
        {
            // Built lazily because startup may have failed to create it; a failure here throws and
            // lands in the catch below.
            if (gcdDBPersistence == null)
            {
                gcdDBPersistence = new GCDDBPersistence(
                        domainContext.getNonXADataSourceName(),
                        domainContext.getXADataSourceName());
            }
            
            // Verity does not allow file mode, so the switch happens without probing; the answer
            // may have been cached during an earlier call.
            if (isVerityConfigured())
            {
                gcdPersistence = gcdDBPersistence;
                logger.warn("Reverting GCD from file-based mode to database-mode since file-based mode is not supported with Verity configurations.");
                return true;
            }
            
            GCDDBPersistence primaryPersistence = gcdDBPersistence;
            // The epoch query only probes the database: if it is still down, this throws before
            // gcdPersistence is changed.
            primaryPersistence.getLatestEpoch();
            gcdPersistence = primaryPersistence;
            
            // Runs after the switch but inside the try, so an EngineRuntimeException here is also
            // caught and the prior persistence is restored. Its epoch is used only in the trace.
            GCDVersion currentVersion = GCD.getCurrentVersion();
            logger.info("The GCD database is now available and normal operations have been restored.");

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("restorePrimaryOperation: Restored GCD epoch = "
                        + currentVersion.getEpoch());
            }
            
            return true;
        }
        catch (EngineRuntimeException ere)
        {
            // Both branches restore the prior persistence and return false. The exception code
            // only picks the trace text, and codes other than the two database ones include the
            // message.
            if (!ere.getExceptionCode().equals(ExceptionCode.DB_ERROR)
                    && !ere.getExceptionCode().equals(ExceptionCode.E_FAILED_TO_GET_DATASOURCE))
            {
                logger.traceDetail("restorePrimaryOperation: The following exception occurred when attempting to restore primary storage - continuing use of file-based mode... "
                        + ere.getMessage());
            }
            else
            {
                logger.traceDetail("restorePrimaryOperation: GCD database still unavailable - continuing use of file-based mode...");
            }
            
            gcdPersistence = priorPersistence;
            return false;
        }
    }

    public void addListener(GCDListener gcdListener)
    {
        listeners.add(new WeakReference<GCDListener>(gcdListener));
    }

    public void notifyListeners(long epoch)
    {
        // Example: a first call with epoch 5 sets the baseline to 5, and the test below is then
        // false, so no listener is told. A later 6 notifies them and moves the baseline, while 6
        // again or 4 does nothing.
        if (initialLoad)
        {
            epochAtLastNotification = epoch;
            initialLoad = false;
        }
        if (epochAtLastNotification < epoch)
        {
            epochAtLastNotification = epoch;
            // i advances only when the entry survives, because removing one shifts the next into
            // slot i.
            for (int i = 0; i < listeners.size();)
            {
                WeakReference<GCDListener> ref = listeners.get(i);
                GCDListener listener = ref.get();
                if (listener == null)
                {
                    listeners.remove(i);
                }
                else
                {
                    listener.gcdUpdated();
                    i++;
                }
            }
        }
    }
        
    /**
     * Appended to the domain's temporary files directory to form the directory the local copy
     * lives in.
     */
    private static String gcdRelativePath = File.separator + "GCD";
    
    private void initialize()
    {
        // gcdPersistence is still null when the constructor calls this, so the guard only stops a
        // second setup.
        if (gcdPersistence != null)
        {
            return;
        }

        String dsName = domainContext.getNonXADataSourceName();
        String dsNameXA = domainContext.getXADataSourceName();

        // Both names are required: null or empty raises GCD_INVALID_CONFIGURATION naming the key
        // that is missing.
        validateDataSourceName("jndiname", dsName);
        validateDataSourceName("jndinamexa", dsNameXA);
        
        String gcdDirectory = domainContext.getTemporaryFilesDirectory()
                + gcdRelativePath;
        
        // Built whatever happens, so the fallback below and switchToFileMode always have it.
        gcdLocalFilePersistence = new GCDLocalFilePersistence(gcdDirectory);

        try
        {
            gcdDBPersistence = new GCDDBPersistence(dsName, dsNameXA);
            gcdPersistence = gcdDBPersistence;
        }
        catch (EngineRuntimeException ere)
        {
            // Any other error propagates and makes the constructor fail.
            if (ere.getExceptionCode().equals(ExceptionCode.DB_ERROR)
                    || ere.getExceptionCode().equals(ExceptionCode.E_FAILED_TO_GET_DATASOURCE))
            {
                gcdPersistence = gcdLocalFilePersistence;
            }
            else
            {
                throw ere;
            }
        }
    }
    
    private void validateDataSourceName(String key, String dsName)
    {
        if ((dsName == null) || (dsName.length() == 0))
        {
            throw new EngineRuntimeException(
                ExceptionCode.GCD_INVALID_CONFIGURATION,
                (Exception)null,
                ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                new Object[] {key});
        }
    }
    
    public boolean isVerityConfigured()
    {
        if (verityConfigured == null)
        {
            // Computed once, reading through whichever persistence is current at that first call,
            // and then reused.
            List vdcs = GCDHelper.getRawVerityDomainConfigurations();
            verityConfigured = vdcs.size() > 0;
        }
        
        return verityConfigured;
    }
}
