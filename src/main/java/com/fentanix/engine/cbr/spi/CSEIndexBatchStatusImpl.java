package com.fentanix.engine.cbr.spi;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.Exceptions;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.LocalizableText;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.IndexRequest;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEIndexBatchStatus;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

public class CSEIndexBatchStatusImpl implements CSEIndexBatchStatus
{
    protected final static Logger logger = Logger.getLogger(CSEIndexBatchStatusImpl.class, SubSystem.CBR);
    
    // milliseconds to wait between checks of the batch
    protected final static int WAIT_INTERVAL = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexBatchWaitInterval",500);
    protected final static int TIME_OUT_WARNING_INTERVAL = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.timeoutWarningInterval",20*60*1000); //20 minutes in milliseconds

    protected final static int SECONDS_PER_1000 = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.indexBatchTimeoutSecondsPer1000",0);

    // config value to modify the time out
    // if per1000 is set to a value above zero, then the value is determined by (number of started 1000s of objects) * per1000,
    //   capped at the lease time
    //
    // default value is 0
    //
    // if per1000 is not set to a value over zero then 90% of the lease time is used
    //   regardless of the batch size
    
    CSEIndexProcessor parent;
    CSECollection collection;

    /**
     * Volatile so an error set by a report callback is seen by the thread polling getWaitInterval.
     */
    volatile EngineRuntimeException unrecoverableError = null;
    
    public EngineRuntimeException getUnrecoverableError()
    {
        return unrecoverableError;
    }
    
    private CSEIndexBatchStatusImpl()
    {}
    
    private long startTimems = -1;
    /**
     * The public constructor always replaces this default through computeTimeout.
     */
    private int timeoutSeconds = 4*60; // default time out of 4 minutes

    // number of error, info and warning reports received in this batch
    private int failureReports = 0;
    private boolean isServerFailure = false;
    
    /**
     * 
     * @param parent the index processor that owns this batch
     * @param coll the collection being indexed into
     * @param batchSize should be a value greater than zero that represents the number of objects in the batch, which is the primary basis of how to compute the timeout
     * @param leaseTimeInSeconds should be a positive integer, but may be zero, which is the time in seconds of the lease time
     */
    public CSEIndexBatchStatusImpl(CSEIndexProcessor parent, CSECollection coll, int batchSize, int leaseTimeInSeconds)
    {
        this.parent = parent;
        this.collection = coll;
        computeTimeout(batchSize, leaseTimeInSeconds);
    }
    
    /**
     * Indexing of a specific object reported a failure. The batch, though, may continue indexing other objects.
     * @param ipo object that is failing
     * @param objectStore object store of the one failing
     * @param ere is the indexing errors exception code that is thrown
     * @param  errorCode is the message id describing the details of the failure in more specific detail
     */    
    public void error(Id ipo, Id objectStore, EngineRuntimeException ere, String errorCode)
    {
        // Overwritten on every report, so only the most recent message id decides the flag.
        isServerFailure = CSEIndexProcessor.isCSSErrorAServerFailure(errorCode);
        
        if (CSEIndexProcessor.isCSSErrorAnIndexFailure(errorCode))
        {
            String osName = "unknown";
            if (objectStore != null)
            {
                GCDObject os = GCDHelper.getObjectNoError(objectStore);
                osName = os != null ? GCDHelper.getName(os) : objectStore.toString();
            }
                    
            // The error is recorded before the parent check, so even without a parent the next
            // getWaitInterval call returns -1.
            unrecoverableError = new EngineRuntimeException(
                    ere, 
                    ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING, 
                    new Object[]{collection != null ? collection.getPhysicalPath() : "null", "", osName, errorCode}   
            );
        }
        
        // Without a parent there is nowhere to log or record, so the failure count is not
        // incremented either.
        if (parent == null)
        {
            return;
        }
        
        logger.error("Object Id: " + (ipo != null ? ipo.toString() : "null") +
                     " ObjectStore Id: " + (objectStore != null ? objectStore.toString() : "null") +
                     " failed to index into " + (collection != null ? collection.getId() : "null") +
                     " path " + (collection != null ? collection.getPhysicalPath() : "null"), ere);
        
        failureReports++;
        
        // record the failure for the object if one was given
        if (ipo != null)
        {
            recordFailure(ipo, errorCode, ere);
        }
    }

    public void info(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode)
    {
        isServerFailure = CSEIndexProcessor.isCSSErrorAServerFailure(errorCode);

        if (CSEIndexProcessor.isCSSErrorAnIndexFailure(errorCode))
        {
            String osName = "unknown";
            if (objectStore != null)
            {
                GCDObject os = GCDHelper.getObjectNoError(objectStore);
                osName = os != null ? GCDHelper.getName(os) : objectStore.toString();
            }
                    
            unrecoverableError = new EngineRuntimeException(
                    ere, 
                    ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING, 
                    new Object[]{collection != null ? collection.getPhysicalPath() : "null", "", osName, errorCode}   
            );
        }
        
        if (parent == null)
        {
            return;
        }
        
        logger.info("Object Id: " + (ipo != null ? ipo.toString() : "null") +
                    " ObjectStore Id: " + (objectStore != null ? objectStore.toString() : "null") +
                    " is indexing into " + (collection != null ? collection.getId() : "null") +
                    " path " + (collection != null ? collection.getPhysicalPath() : "null") +
                    (lt != null ? ";" + lt.toString() : ""),
                    ere);
        
        // Info reports count toward the failure total, but unlike error and warn they never record
        // a per-object failure.
        failureReports++;
    }

    public void warn(Id ipo, Id objectStore, LocalizableText lt, EngineRuntimeException ere, String errorCode)
    {
        isServerFailure = CSEIndexProcessor.isCSSErrorAServerFailure(errorCode);

        if (CSEIndexProcessor.isCSSErrorAnIndexFailure(errorCode))
        {
            String osName = "unknown";
            if (objectStore != null)
            {
                GCDObject os = GCDHelper.getObjectNoError(objectStore);
                osName = os != null ? GCDHelper.getName(os) : objectStore.toString();
            }
                    
            unrecoverableError = new EngineRuntimeException(
                    ere, 
                    ExceptionCode.CBR_TS_DEFER_INDEXING_REBALANCING, 
                    new Object[]{collection != null ? collection.getPhysicalPath() : "null", "", osName, errorCode}   
            );
        }

        
        if (parent == null)
        {
            return;
        }
        
        logger.warn("Object Id: " + (ipo != null ? ipo.toString() : "null") +
                     " ObjectStore Id: " + (objectStore != null ? objectStore.toString() : "null") +
                     " is indexed with a warning into " + (collection != null ? collection.getId() : "null") +
                     " path " + (collection != null ? collection.getPhysicalPath() : "null") +
                    (lt != null ? ";" + lt.toString() : ""),
                     ere);

        failureReports++;
        
        // record the failure for the object if one was given
        if (ipo != null)
        {
            recordFailure(ipo, errorCode, ere);
        }
        
    }
    
    /**
     * Returns how many error, info or warning reports we've heard about in this batch
     */
    public int getFailureReportCount()
    {
        return failureReports;
    }

    /**
     * Returns true if the last reported CSS message id was classified as a server failure,
     * false otherwise.
     * @return whether the last reported failure was a server failure
     */
    public boolean isServerFailure()
    {
        return isServerFailure;
    }
    
    public int getWaitInterval()
    {
        // check to see if the lease is expired yet
        if (parent != null)
        {
            // The lease is checked first, before any stop or timeout decision is made.
            parent.checkLeaseExpiry();
        }
        
        // -1 tells the caller to stop waiting. An error that is already recorded wins over a stop
        // request or a timeout.
        if (unrecoverableError != null)
        {
            return -1;
        }
        
        // A stop request is turned into an aborted error so that later calls keep returning -1
        // without checking again.
        if (parent != null && parent.shouldStop())
        {
            unrecoverableError = new EngineRuntimeException(
                    ExceptionCode.CBR_TS_INDEXING_ABORTED, 
                    new Object[]{collection.getId(), collection.getPhysicalPath()}              
            );
            return -1;
        }
        
        // Either the processor-wide timeout flag or this batch's own timer ends the wait.
        if ((parent != null && parent.hasIndexTimedOut.get()) || hasTimedOut())
        {
            unrecoverableError = new EngineRuntimeException(
                ExceptionCode.CBR_TS_INDEXING_TIMEOUT, 
                new Object[]{collection.getId(), collection.getPhysicalPath(), Long.valueOf(timeoutSeconds)} );
            return -1;
        }
        return WAIT_INTERVAL;
    }
    
    /**
     * Starts at 1, so the first warning comes after one TIME_OUT_WARNING_INTERVAL (20 minutes by
     * default), the next after two intervals, and so on.
     */
    int warningsReported = 1;
    
    
    public boolean hasTimedOut()
    {
        // Timing starts lazily on the first call, not at construction, so time spent before
        // polling begins is not counted.
        if (startTimems < 1)
        {
            startTimems = System.currentTimeMillis();
            
            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate(
                    "Batch timing started id:" + System.identityHashCode(this) + " " +
                    "startTimems:" + startTimems);
            }
        }
        
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTimems;
        long timeoutVal = timeoutSeconds * 1000;    // time out value in milliseconds
        
        // With a timeout of 0, for example from a zero lease, any positive duration times out.
        if (duration > timeoutVal)
        {
            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate("Batch has timed out " + 
                        "id:" + System.identityHashCode(this) + " " +
                        "duration:" + duration + " " +
                        "timeoutVal:" + timeoutVal + " " +
                        "timeoutSeconds:" + timeoutSeconds + " " + 
                        "startTimems:" + startTimems + " " +
                        "endTime:" + endTime);
            }
            return true;
        }
        
        // At most one warning is logged per call, and the threshold then moves up by one interval.
        if (duration > 0 && (duration > warningsReported*TIME_OUT_WARNING_INTERVAL) )
        {
            warningsReported++;
            
            logger.warn("An indexing thread has been executing for " + (duration/1000) + " seconds " +
                        "and will timeout when it reaches " + timeoutSeconds + " seconds");
        }

        return false;        
    }
    
    private void computeTimeout(int batchSize, int leaseTimeInSeconds)
    {
        if (SECONDS_PER_1000 > 0)
        {
            // Round the batch size up to started thousands. For example, with SECONDS_PER_1000 at
            // 60, a batch of 2500 gives 3 and 180 seconds, which is then capped at the lease. A
            // batch of 0 gives a timeout of 0.
            int per1000 = batchSize / 1000;
            if (batchSize % 1000 > 0)
            {
                per1000 ++;
            }
            timeoutSeconds = SECONDS_PER_1000 * per1000;
            if (timeoutSeconds > leaseTimeInSeconds)
            {
                timeoutSeconds = leaseTimeInSeconds;
            }
        }
        else
        {
            // Without a per-1000 setting the timeout is 90% of the lease regardless of batch size.
            // For example, a 300 second lease gives 270 seconds.
            timeoutSeconds = (int)(0.9 * (double)leaseTimeInSeconds);
        }
    }
    
    // behavior related to row in target table
        
    void recordFailure(Id obj, String errorCode, EngineRuntimeException ere)
    {
        if (parent == null)
        {
            return;
        }
        
        // The target class comes from the parent's request lookup. Without it the failure cannot
        // be recorded and is only traced.
        IndexRequest ir = parent.irLookup.get(obj);
        Id targetClassId = ir != null ? ir.getTargetIdClass() : null;
        
        if (targetClassId == null)
        {
            logger.traceSummary("Unable to locate the class id of an object during an error report for indexing processing target(" + obj + ") failure:" + errorCode);
            return;
        }
        
        if (ir != null)
        {
            ir.setNote(Exceptions.printStackTrace(ere));
        }
        parent.recordFailure(obj, targetClassId, mapFailure(errorCode));
    }
    
    protected IndexingFailureCode mapFailure(String errorCode)
    {
        IndexingFailureCode res = failureMap.get(errorCode);
        
        // Unknown or null codes map to OTHER, so callers always get a non-null code.
        return res != null ? res : IndexingFailureCode.OTHER;
    }
    
    /**
     * Filled once in the static block and only read afterwards. It maps CSS message ids and AFU
     * codes to failure codes.
     */
    static HashMap<String,IndexingFailureCode> failureMap = new HashMap<String,IndexingFailureCode>();
    
    private static final String CSS_TRUNCATED = "IQQP0012W";
    private static final String CSS_PASSWORD_PROTECTED = "IQQP0031E";
    private static final String CSS_MALFORMED = "IQQP0032E";
    private static final String CSS_UNSUPPORTED_TYPE = "IQQP0008W";
    private static final String CSS_NO_TEXT_EXTRACTED =  "IQQP0027W";
    private static final String CSS_UNRECOGNIZED_ENCODING = "IQQP0026E";
    private static final String CSS_MALFORMED_XML = "IQQP0028E";
    private static final String CSS_FALLBACK_PARSER_INVOKED = "IQQP0033W";
    private static final String CSS_SIZE_LIMIT_EXCEEDED = "IQQP0013E";
    private static final String CSS_TIME_OUT = "IQQG0049E"; // Time out
    public static final String AFU_DOCUMENT_ENCRYPTED = "AFU_DOC_ENCRYPTED";
    public static final String AFU_DOCUMENT_PARTIAL = "AFU_DOC_PARTIAL";
    public static final String AFU_CONVERSION_DISABLED = "AFU_CNV_DISABLED";
    
    static
    {
        // fill up the map with translations
        failureMap.put(CSS_TRUNCATED, IndexingFailureCode.TRUNCATED);
        
        failureMap.put(CSS_PASSWORD_PROTECTED, IndexingFailureCode.PASSWORD_PROTECTED);
        failureMap.put(CSS_MALFORMED, IndexingFailureCode.MALFORMED);
        
        failureMap.put(CSS_UNSUPPORTED_TYPE, IndexingFailureCode.UNSUPPORTED_TYPE);
        failureMap.put(CSS_NO_TEXT_EXTRACTED, IndexingFailureCode.NO_TEXT_EXTRACTED);
        failureMap.put(CSS_UNRECOGNIZED_ENCODING, IndexingFailureCode.UNRECOGNIZED_ENCODING);
        failureMap.put(CSS_MALFORMED_XML, IndexingFailureCode.MALFORMED_XML);

        failureMap.put(CSS_FALLBACK_PARSER_INVOKED, IndexingFailureCode.FALLBACK_PARSER_INVOKED);
        failureMap.put(CSS_SIZE_LIMIT_EXCEEDED, IndexingFailureCode.SIZE_LIMIT_EXCEEDED);
        failureMap.put(CSS_TIME_OUT, IndexingFailureCode.TIME_OUT);
        
        failureMap.put(AFU_DOCUMENT_ENCRYPTED, IndexingFailureCode.ENCRYPTED);
        failureMap.put(AFU_DOCUMENT_PARTIAL, IndexingFailureCode.PARTIALLY_INDEXED_CONTENT);
        failureMap.put(AFU_CONVERSION_DISABLED, IndexingFailureCode.CONVERSION_DISABLED);
    }


	
}
