package com.fentanix.engine.content.fcprovider.centera;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.filepool.fplibrary.FPLibraryException;
import com.filepool.fplibrary.FPPool;

/**
 * Represents a Centera pool cache entry.
 */
public class CenteraPoolCacheItem
{
    //===========================================================================
    // Static Fields
    //===========================================================================

    /** The logger. */
    private static final Logger logger = Logger.getLogger(CenteraPoolCacheItem.class, SubSystem.FixedContentProvider);

    //===========================================================================
    // Instance Fields
    //===========================================================================

    /** The Centera connection string for the pool. */
    private String connectionString = null;

    /** The Centera fixed content pool. */
    private FPPool pool = null;

    /** The pool information. */
    private CenteraPoolInfo poolInfo = null;

    /** Reference count for the cached pool. */
    private int referenceCount = 0;

    /** Usage count for the cached pool. */
    private int usageCount = 0;

    /** Semaphore guarding read I/O to the pool. */
    private Semaphore readSemaphore = null;

    /** The unique sequence number for the pool. */
    private long uniqueSeqNo = 0;

    //===========================================================================
    // Constructors
    //===========================================================================

    /**
     * Creates a cache entry for the given pool; the sequence number is taken
     * from the current time.
     */
    public CenteraPoolCacheItem(String connectionString, FPPool pool, Semaphore readSemaphore)
    {
        // The pool and semaphore are stored as given; poolInfo stays null until setPoolInfo is
        // called, and both closePool and toString read it.
        this.connectionString = connectionString;
        this.pool = pool;
        this.readSemaphore = readSemaphore;
        // Milliseconds since the epoch, used only to tell entries apart in toString; two items
        // made in the same millisecond get the same number.
        this.uniqueSeqNo = System.currentTimeMillis();
    }

    //===========================================================================
    // Methods
    //===========================================================================

    /**
     * Returns the connection string.
     *
     * @return Connection string.
     */
    public String getConnectionString()
    {
        return this.connectionString;
    }

    public void setConnectionString(String connectionString)
    {
        this.connectionString = connectionString;
    }

    /**
     * Get the Centera pool.
     *
     * @return   pool
     */
    public FPPool getPool()
    {
        return this.pool;
    }

    public void setPool(FPPool pool)
    {
        this.pool = pool;
    }

    public CenteraPoolInfo getPoolInfo()
    {
        return this.poolInfo;
    }

    public void setPoolInfo(CenteraPoolInfo poolInfo)
    {
        this.poolInfo = poolInfo;
    }

    public Semaphore getReadSemaphore()
    {
        return this.readSemaphore;
    }

    public void setReadSemaphore(Semaphore readSemaphore)
    {
        this.readSemaphore = readSemaphore;
    }

    public int getReferenceCount()
    {
        return this.referenceCount;
    }

    /**
     * The counts are plain fields with no locking or bounds check here; any coordination between
     * threads is up to the caller.
     */
    public void setReferenceCount(int referenceCount)
    {
        this.referenceCount = referenceCount;
    }

    public int getUsageCount()
    {
        return this.usageCount;
    }

    public void setUsageCount(int usageCount)
    {
        this.usageCount = usageCount;
    }

    // Attempts to close the pool; failures are logged, not thrown.
    public void closePool()
    {
        try
        {
            // Both the success and the failure path read the cluster name through poolInfo, so it
            // and its FPPoolInfo must be set before closing.
            this.getPool().Close();

            // Success
            logger.traceDetail("Closed Centera pool for cluster: " + this.getPoolInfo().getFpPoolInfo().getClusterName() + ".");
        }
        catch (FPLibraryException e)
        {
            // Error
            logger.error("Failed to close Centera pool for cluster " + this.getPoolInfo().getFpPoolInfo().getClusterName() + " (Centera error code: " + e.getErrorCode() + ")", e);
            // Create a new custom exception
            EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.CONTENT_FAILED_CLOSE_CENTERA_POOL,
                new Object[]
                { this.getPoolInfo().getFpPoolInfo().getClusterName() });
            // The wrapped exception is only logged, never thrown, so a failed close does not stop
            // the caller from discarding the entry.
            logger.logError(ex);
        }
    }

    public String toString()
    {
        // Embeds the pool info's own multi-line text, so this also needs poolInfo set.
        StringBuffer sb = new StringBuffer();
        sb.append("Centera Pool Detailed Information [seqno=" + this.uniqueSeqNo + "]:\n");
        sb.append(this.getPoolInfo() + "\n\t");
        sb.append("UsageCount: " + this.getUsageCount() + "\n\t");
        sb.append("ReferenceCount: " + this.getReferenceCount());

        return new String(sb);
    }

}
