package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.content.ExtendedFileInputStream;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Input stream used to return content for cache retrievals
 * (cache misses or element busy cache hits).  It is
 * really just a delegating wrapper around the stream containing
 * the actual content bytes.  It waits for sufficient population to
 * occur before returning content of a file that is still being
 * populated to disk or when the population-handler-controlled
 * supply chain connection is returned with fewer bytes than
 * requested.  It also handles falling back to the source
 * storage area in the event of problems with the cached file.
 * <b>No public constructor, just a convenience for this package</b><br><br>
 */
public final class CacheFileInputStream extends InputStream {

    private static final Logger logger = Logger.getLogger(CacheFileInputStream.class, SubSystem.ContentCache);

    // The GCD object and Java object representing the physical cache area storing this element's file
    private GCDObject cacheAreaGCDObj;
    private PhysicalArea physArea;

    // Component we'll use for falling back to the source storage area if needed
    private BaseContentArea ca;
    
    // ************** Construction info *****************
    private Id objId;
    private Id objClassId;
    private boolean isUpgradedObject;
    private long objCreateDateMS;
    private ContentElementInfo cei;
    private String retrievalName;
    private byte[] referralBlob;
    private long initialOffset;
    // Set once initialization has completed
    private boolean inited;

    /**
     * The position in the element, counted from its start and including initialOffset.
     */
    private long totalBytes;

    // Provides a loose connection to data flow from source
    // storage area to the target cache file.
    private PopulationHandler popHdlr;

    // *** Fields related to use of direct buffer supply
    private DirectSupply directSupply;
    /**
     * The current buffer from the direct supply chain; the offset and length fields describe its
     * unread part.
     */
    private byte[] directSupplyBuffer;
    private int directSupplyBufferOffset;
    private int directSupplyBufferLength;

    // *** Fields common to reading from any connection
    // If using single-byte read
    private byte[] singleByteBuff;
    // Whether a realtime read or close operation is in progress
    private volatile boolean active;
    // Whether closed (concurrent with active)
    private volatile boolean closed;

    // *** Fields related to pulling data directly from cache area file
    private InputStream elemStream;
    /**
     * Set when the element file was opened from the inbound directory.
     */
    private boolean inbound;

    // *** Fields related to fall back to source area
    private InputStream sourceAreaStream;

    // *** Fields tracking ancillary processing states
    private boolean actualEOF;
    /**
     * Set by processAbortedPopulationHandler and cleared by processSourceAreaRelatedException, so
     * it applies to one exception only.
     */
    private boolean thrownSourceAreaRelated;

    /**
     * In milliseconds; -1 means no retrieval timeout is in effect.
     */
    private long sourceAreaRetrieveTimeout;

    // Fields used to locate the cached element file (by upload id when available)
    private String cacheCheckRetrievalName; 
    /**
     * The keys of the cached file. They are switched to the object-id form when an old format file
     * is used.
     */
    private int    cacheCheckSeqNum = 0;
    private Id     cacheCheckId;
    private boolean noUploadIdForCache = false; 
    
    
    /** Please do not use this default constructor
     */
    private CacheFileInputStream() {
    }
    

    /**
     * Constructs the CacheFileInputStream wrapper.
     * @param physArea - physical cache area handling the cache file
     * @param ca - the parent content area
     * @param objId - the GUID of the object which has this element's content
     * @param objClassId - the GUID of the object's class definition
     * @param isUpgradedObject - whether or not the object has been upgraded
     * @param objCreateDateMillis - the creation date of the object containing this cached element
     * @param cei - contains retrieval info for the element content
     * @param retrievalName - the retrieval name of the element content
     * @param offset the offset at which to start reading content unless using sub-ranging
     * @param referralBlob - the referral blob of the element
     */
    CacheFileInputStream( GCDObject cacheAreaGCDObj, PhysicalArea physArea, BaseContentArea ca, Id objId,
                          Id objClassId, boolean isUpgradedObject, long objCreateDateMillis,
                          ContentElementInfo cei, String retrievalName, long offset, byte[] referralBlob) {
        
        this.cacheAreaGCDObj = cacheAreaGCDObj;
        this.physArea = physArea;
        this.ca = ca;

        this.objId = objId;
        this.objClassId = objClassId;
        this.isUpgradedObject = isUpgradedObject;
        this.objCreateDateMS = objCreateDateMillis;
        this.cei = cei;
        this.retrievalName = retrievalName;
        this.referralBlob = referralBlob;
        this.initialOffset = offset;
        
        this.sourceAreaRetrieveTimeout = ca.getRetrievalTimeout();
        
        Id uploadId;
        // -1 means the content area sets no retrieval timeout. The configured value is then used;
        // it is given in seconds, so "30" becomes 30000 ms. A value that cannot be parsed is
        // logged and leaves the timeout at -1.
        if ( -1 == this.sourceAreaRetrieveTimeout ) {
            String ccRetrievalTimeoutStr = ConfigValueLookup.getValue(
                    "Content.CacheRetrievalTimeout", null);

            if ( null != ccRetrievalTimeoutStr) {
                long ccRetrievalTimeout = -1;
                try {
                    // The config value is in seconds.
                    ccRetrievalTimeout = Long.parseLong(ccRetrievalTimeoutStr);
                    this.sourceAreaRetrieveTimeout = ccRetrievalTimeout * 1000;
                } catch (Exception x) {
                    logger.warn("Invalid Content Cache retrieval timeout: " +
                            ccRetrievalTimeoutStr);
                }
            }
        }
         
        uploadId = cei.getUploadId();
        // Without an upload id, the cached file is located by object id, element sequence number
        // and retrieval name. With an upload id, that id and sequence number 0 locate the file.
        if ( uploadId == null ) {
            // we don't have id/seqnum/retrieval name to get cached file
            this.cacheCheckId = objId;
            this.cacheCheckSeqNum  = cei.getElementSeqNo();
            this.cacheCheckRetrievalName = retrievalName;
            this.noUploadIdForCache = true;
        } else  {
            // we have upload id to generate/fetch path for cached file
            this.cacheCheckId = uploadId;
            this.noUploadIdForCache = false;
            this.cacheCheckRetrievalName = "";
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CacheFileInputStream created for objId=" + objId +
                    "; uploadId=" + uploadId + "; seqNo=" + cei.getElementSeqNo() +
                    "; size=" + cei.getContentSize() + "; retrievalTimeout=" +
                    this.sourceAreaRetrieveTimeout);
        }
    }

    /*
     * Prepares the stream for reading.
     */
    private void init(int desiredDirectSupplyBuffSize) throws IOException {

        if (inited) {
            return;
        }

        boolean usePopHdlr = false;
        boolean useDirectSupply = false;

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Cache file input stream initializing.  Obj " + objId + ", elem " +
                    cei.getElementSeqNo() + ", initial offset " + initialOffset);
        }
        try
        {
            try
            {
                // First check to see if can serve directly from the file
                ElementAnalyzer analyzer = new ElementAnalyzer(cacheAreaGCDObj, physArea,
                        ca.getObjectStoreId(), cacheCheckId, cacheCheckSeqNum, cacheCheckRetrievalName,
                        objCreateDateMS, true, true);

                analyzer.analyze();
                
                usePopHdlr = analyzer.isNeedsPopulation();
                useDirectSupply = analyzer.isAssumeFreshPopulation();
                elemStream = analyzer.getElementStream();
              
                // check if need to check old format cache areas for this feature
                boolean checkOldFormatCache = true;
                boolean isNewCacheArea = (physArea.getVersion() >= 52100);
                boolean checkIsNewArea = true;
                
                checkOldFormatCache = ConfigValueLookup.getValueAsBoolean(
                        "content.cache.checkOldFormat",false);
                checkIsNewArea = ConfigValueLookup.getValueAsBoolean(
                        "content.cache.checkIsNewCacheArea", true);
                // Look for an old format cache file only when we have an upload id,
                // the element still needs populating, old format checking is enabled,
                // and the area is not a new cache area excluded from the check.
                 if (!noUploadIdForCache && usePopHdlr && checkOldFormatCache && isNewCacheArea && checkIsNewArea) {   
                // do nothing
                } else {
                    // Reached only when the skip condition above is false. With an upload id and
                    // population still needed, an object-id keyed file is looked for when old
                    // format checking is on and the area is either below version 52100 or the
                    // new-area exclusion is turned off.
                    if (!noUploadIdForCache && usePopHdlr && checkOldFormatCache) {
                        // attempt to see if we can serve from an old format cache file
                        // keyed by object id rather than upload id
                        analyzer = new ElementAnalyzer(cacheAreaGCDObj, physArea,
                            ca.getObjectStoreId(), objId, cei.getElementSeqNo(), retrievalName,
                            objCreateDateMS, true, true);
                        analyzer.analyze();
                        
                        // if using old path, we need to adjust our considerations
                        usePopHdlr = analyzer.isNeedsPopulation();
                        // The old format file is used only when it needs no population. Otherwise
                        // the upload-id results stay, and usePopHdlr is true either way.
                        if (!usePopHdlr) {
                            // update the directory structure to old format
                             logger.traceDetail("Old format cache found for objId= " + objId +", upload Id ="+
                                     cei.getUploadId()+" and seqNum= "+cei.getElementSeqNo());
                            useDirectSupply = analyzer.isAssumeFreshPopulation();
                            elemStream = analyzer.getElementStream();
                            // update the cache check arguments to old path
                            cacheCheckId = objId;
                            cacheCheckSeqNum = cei.getElementSeqNo();
                            cacheCheckRetrievalName = retrievalName;

                        }
                    }
                }

                if (elemStream != null) {
                    // Will use the FileInputStream which we were just given.
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CacheFileInputStream served directly from cached file.");
                    }

                    // switch to using an extended file input stream which makes use of FileChannel.
                    elemStream = new ExtendedFileInputStream((FileInputStream) elemStream);
                }
        
                if (usePopHdlr) {

                    // This file is not done being populated, we need to
                    // see if we will deal with the population handler
                    // directly.

                    logger.traceDetail("CacheFileInputStream using PopulationHandler");

                    if (useDirectSupply && initialOffset != 0) {
                        // If the cache retrieval has an initial offset, we cannot use
                        // a direct supply chain, which comes directly from the source
                        // storage area without respect to initial offset.
                        useDirectSupply = false;
                    }

                    if (useDirectSupply) {
                        // Create a supply chain for a direct connection between
                        // the population handler and this cache file input stream.
                        // Note this must be done here because the direct supply
                        // chain is set up at the time the population handler is first
                        // created.
                        directSupply = new DirectSupply();
                    }

                    // Get the population handler we will use.  This may be a newly-
                    // created population handler, or one which is already running for
                    // this physical cache area.
                    popHdlr = PopulationHandler.handlePopulation(ca, cacheAreaGCDObj, physArea, objId, objClassId, isUpgradedObject,
                            objCreateDateMS, cei, retrievalName, directSupply, desiredDirectSupplyBuffSize,
                            referralBlob, (initialOffset == 0 ? true : false), null);
                    if (popHdlr == null) {
                        // Most likely cause is either this caching is being rejected because the system
                        // is bogged down handling other cache requests (abort same cache element or abort
                        // too many cache on busy cache area) and/or client is aborting (communication or
                        // timeout problems).
                        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                                ExceptionContext.CONTENT_CACHE_ELEMENT_BUSY, new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
                    }

                    // A handler that is already aborted when obtained becomes an exception here.
                    // The catch block below then decides between rethrowing and falling back.
                    if (popHdlr.isAborted()) {
                        processAbortedPopulationHandler();
                    }

                }
                else
                if (initialOffset == 0) {
                    // Not a sub-ranged fetch and no population handler was
                    // returned.  This is a cache retrieval hit.
                    logger.traceDetail("Considered a cache retrieval hit because going through the cached element file.");
                    // COUNTERS
                    physArea.getCountersHolder().cacheHit();
                    // Do event recording if the PCH is running.
                    if (PCH.isRunning) {
                        Event e = physArea.getPCHEventByGroup("Retrievals", "Retrieval Hits");
                        e.recordEvent();
                    }
                }

                // totalBytes counts from the start of the element, not from initialOffset. It is
                // compared with the population handler's total size and used to position later
                // streams. With offset 1000, after 500 bytes have been returned it holds 1500.
                totalBytes = initialOffset;

                // With an initial offset, the file must be opened and skipped to that offset. When
                // the analyzer supplied no file stream, this first waits for population to start.
                if (totalBytes != 0) {
                    if (elemStream == null)
                    {
                        waitOnPopulation();

                        loadCacheElemStream();
                    }
                    
                    skipFullyCacheElem();
                }
            }
            catch (Throwable t) {
                // Problems with the cache files fall back to the source area, unless
                // they are source area related, which get rethrown.
                processSourceAreaRelatedException(t);
                if (logger.isErrorEnabled()) {
                    logger.error("Problem dealing with cache files initializing cache file input " +
                                 "stream.  Object " + objId + ", elem " + cei.getElementSeqNo(), t);
                }

                // Reset so that the source area retrieval starts at the requested offset.
                totalBytes = initialOffset;

                fallbackToSourceArea();
            }

            // This line is reached only when init succeeded or fell back to the source area. Any
            // exception skips it, and the finally block then releases whatever was opened.
            inited = true;
        }
        finally
        {
            // Each resource is closed and cleared here so that a later init attempt starts with no
            // streams open.
            if (!inited)
            {
                if (directSupply != null)
                {
                    directSupply.close();
                    directSupply = null;
                }

                if (elemStream != null)
                {
                    try
                    {
                        elemStream.close();
                    }
                    catch (Throwable t)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Problem closing element stream after failing to initialize " +
                                "cache file input stream.  Obj " + objId + ", elem " + cei.getElementSeqNo());
                        }
                    }
                    elemStream = null;
                }

                if (sourceAreaStream != null)
                {
                    try
                    {
                        sourceAreaStream.close();
                    }
                    catch (Throwable t)
                    {
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Problem closing source area stream after failing to initialize " +
                                "file input stream.  Obj " + objId + ", elem " + cei.getElementSeqNo());
                        }
                    }
                    sourceAreaStream = null;
                }
            }
        }
    }

    /*
     * Whether content is served from a fully cached element file,
     * which supports positioning.
     */
    public boolean isFullyCachedElemStream() {
        if (elemStream == null) {
            return false;
        }
        
        // Only a stream wrapped during init counts. A file opened after population started, or a
        // fallback to the source area, gives false.
        if (elemStream instanceof ExtendedFileInputStream) {
            return true;
        }
        
        return false;
    }
    
    /*
     * Moves to a specific position in a fully cached element file.
     */
    public void position(long newPosition) throws IOException {
     
        if (!(elemStream instanceof ExtendedFileInputStream)) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                    ExceptionContext.CONTENT_CACHE_OPEN_ELEMENT_FILE, new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }
        
        // Forward the call to the extended file input stream.
        ((ExtendedFileInputStream) elemStream).position(newPosition);
        totalBytes = newPosition;
    }
    
    /**
     * Overridden (for documentation only) InputStream
     * method to return a single byte.
     */
    public int read() throws IOException {

        if (singleByteBuff == null) {
            singleByteBuff = new byte[1];
        }

        int numRead = read(singleByteBuff, 0, 1);

        if (numRead < 0) {
            return -1;
        }
        else {
            // Masking maps the signed byte to 0..255, so -1 is returned only at EOF.
            return singleByteBuff[0] & 0xFF;
        }
    }

    /**
     * Overridden (for documentation only) InputStream
     * method to read bytes into buff[].  Fills the
     * buffer unless EOF reached.
     * @param buff the buffer
     */
    public int read(byte buff[]) throws IOException {
        return read(buff, 0, buff.length);
    }

    /**
     * Overridden InputStream method to read bytes into buff[]
     * starting at offset off.  Fills in len bytes unless EOF
     * reached.
     * @param buff the buffer
     * @param off the offset at which to start filling in bytes
     * @param len the number of bytes to fill (unless EOF reached)
     */
    public int read(byte[] buff, int off, int len) throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CacheFileInputStream read bytes, object " + objId + ", uploadId " +
                    cei.getUploadId() + ", elem " + cei.getElementSeqNo() + ", " + buff.length +
                    " bytes, offset " + off + ", length " + len);
        }

        boolean wasActive;

        // wasActive is true when another read or skip is already in progress. In that case init is
        // not repeated and the flag is restored to its earlier value afterwards. A stream that was
        // closed while idle rejects every further call.
        synchronized (this) {
            wasActive = active;
            if (closed && !wasActive) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_FILE_STREAM_ALREADY_CLOSED);
            }
            active = true;
        }

        try {

            if (!wasActive) {
                // init runs before the arguments are checked. The first read's len becomes the
                // desired direct supply buffer size, while skip passes 0. Once inited is set, init
                // returns at once. A failed init leaves inited unset, so the next call tries
                // again.
                init(len);
            }

            if (buff == null) {
                throw new NullPointerException();
            }
            else
            if ((off < 0) || (len < 0) || (off + len > buff.length)) {
                throw new IndexOutOfBoundsException();
            }

            // EOF is checked before len, so a zero-length read after EOF returns -1.
            if (actualEOF) {
                // Reached EOF, just return -1 which various
                // Java stream client know means EOF
                return -1;
            }

            if (len == 0) {
                return 0;
            }

            if (sourceAreaStream != null) {
                int numRead = readFromSourceArea(buff, off, len);
                if (numRead > 0) {
                    totalBytes += numRead;
                }
                return numRead;
            }

            try {
                // A leftover direct buffer is still drained after directSupply has been cleared.
                if (directSupply != null || directSupplyBuffer != null) {

                    // Fill from the direct supply chain
                    int numRead = readFromDirectSupply(buff,off,len);
                    // A result of 0 without EOF means the direct supply was dropped, so the read
                    // continues from the file.
                    if (numRead > 0) {
                        totalBytes += numRead;
                        return numRead;
                    }
                    // See if hit EOF
                    else if (actualEOF) {
                        return -1;
                    }
                }

                // If we did not read bytes from the direct supply chain, assume we can
                // read from the file on disk
                int numRead = readFromCacheElem(buff, off, len);
                if (numRead > 0) {
                    totalBytes += numRead;
                    return numRead;
                }

                else if (actualEOF) {
                    return -1;
                }
                else {
                    // Zero bytes without EOF is thrown into the catch block below. That block
                    // falls back to the source area unless a timeout or a source area problem
                    // makes it rethrow.
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                }
            }
            catch (Throwable t) {
                // File cache may fail due to other problems, such as cache files
                // being cleaned up or lock file related problems.  Just fall back
                // to the original storage area.
                processSourceAreaRelatedException(t);
                if (logger.isErrorEnabled()) {
                    logger.error("Cache area problem reading from the content stream.  Object " + objId +
                                 ", elem " + cei.getElementSeqNo(), t);
                }

                fallbackToSourceArea();
                int numRead = readFromSourceArea(buff, off, len);
                if (numRead > 0) {
                    totalBytes += numRead;
                }

                return numRead;
            }
        }
        finally {
            // Restore the active state and truly close if closed meanwhile.
            synchronized (this) {
                // Only the outermost call performs a deferred close, after it has finished using
                // the streams.
                if (closed && !wasActive) {
                    internalClose();
                }
                active = wasActive;
            }
        }
    }

    /**
     * Overridden InputStream method toreturn the number of bytes
     * currently available to read without waiting.  Just delegates
     * to stream created to read the content.
     */
    public synchronized int available() throws IOException {

        if (closed) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_FILE_STREAM_ALREADY_CLOSED);
        }

        int avail = 0;

        // Before init, or after EOF, nothing is reported as available. A failure from the file
        // stream is logged and reported as 0.
        if (!actualEOF && inited)
        {
            if (sourceAreaStream != null) {
                avail = sourceAreaStream.available();
            }
            else if (directSupplyBuffer != null) {
                // Only the bytes left in the current direct buffer count; the file is not
                // consulted while a buffer is held.
                avail = directSupplyBufferLength;
            }
            else if (elemStream != null) {
                try {
                    avail = elemStream.available();
                }
                catch (Throwable t) {
                    if (logger.isErrorEnabled()) {
                        logger.error("Problem calling available() on cache file stream.  Obj " + objId +
                                     ", elem " + cei.getElementSeqNo(), t);
                    }
                }
            }
        }

        return avail;
    }

    /**
     * Overridden InputStream method to skip a number of bytes in
     * the content.
     * @param n the total number of bytes to attempt to skip
     */
    public long skip(long n) throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CacheFileInputStream skipping bytes: " + n +
                    ", object " + objId + ", elem " + cei.getElementSeqNo());
        }

        boolean wasActive;

        synchronized (this) {
            wasActive = active;
            if (closed && !wasActive) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_FILE_STREAM_ALREADY_CLOSED);
            }
            active = true;
        }

        try {

            if (!wasActive) {
                init(0);
            }

            // init has already run even when n is not positive.
            if (n <= 0) {
                return 0;
            }

            if (actualEOF) {
                return 0;
            }
  
            if (sourceAreaStream != null) {
                long numSkipped = skipInSourceArea(n);
                if (numSkipped > 0) {
                    totalBytes += numSkipped;
                }
                return numSkipped;
            }

            try {
                // Skipping ends use of the direct supply chain for the rest of this stream; later
                // reads and skips use the cache file.
                if (directSupply != null) {
                    // Close the direct supply since using the file to
                    // skip ahead.
                    directSupply.close();
                    directSupply = null;
                }
                directSupplyBuffer = null;

                long numSkipped = skipInCacheElem(n);
                if (numSkipped > 0) {
                    totalBytes += numSkipped;
                    return numSkipped;
                }

                return 0;
            }
            catch (Throwable t) {
                // File cache may fail due to other problems, such as cache files
                 // being cleaned up or lock file related problems.  Just fall back
                 // to the original storage area.
                 processSourceAreaRelatedException(t);
                 if (logger.isErrorEnabled()) {
                     logger.error("Cache area problem skipping ahead in content stream.  Object " + objId +
                                  ", elem " + cei.getElementSeqNo(), t);
                 }

                 fallbackToSourceArea();
                 long numSkipped = skipInSourceArea(n);
                 if (numSkipped > 0) {
                     totalBytes += numSkipped;
                 }
                 return numSkipped;
            }
        }
        finally {
            // Restore the active state and truly close if closed meanwhile.
            synchronized (this) {
                if (closed && !wasActive) {
                    internalClose();
                }
                active = wasActive;
            }
        }
    }

    /**
     * Overridden InputStream method to close this stream.
     */
    public void close() throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("CacheFileInputStream being closed.  Obj " + objId + ", elem " + cei.getElementSeqNo());
        }

        synchronized (this) {
            if (closed) {
                return;
            }

            // closed is set before active is checked so that the read or skip in progress sees it
            // in its finally block and performs the real close itself.
            closed = true;
            if (active) {
                // Will truly close before returning from read or skip,
                // just set closed state, to avoid deadlocks while
                // waiting on communication
                return;
            }
        }

        internalClose();
    }

    /**
     * When the population handler is aborted, it typically means a problem occurred
     * communicating with a client or with the source area.  This throws a suitable
     * exception and marks source area problems so they are processed properly.
     */
    private void processAbortedPopulationHandler() throws IOException {
        logger.traceDetail("Pop handler aborted, see if source area prob.");

        Exception abortEx = popHdlr.getAbortProblem();
        // This flag is set before throwing so that processSourceAreaRelatedException, called in
        // the caller's catch block, rethrows instead of falling back to the source area that just
        // failed.
        thrownSourceAreaRelated = (popHdlr.getSourceAreaProblem() != null);

        if (abortEx != null) {
            if (abortEx instanceof IOException) {
                throw (IOException) abortEx;
            }
            else if (abortEx instanceof EngineRuntimeException) {
                throw (EngineRuntimeException) abortEx;
            }
            else if (thrownSourceAreaRelated) {
                throw new EngineRuntimeException(abortEx, ExceptionCode.CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED, null);
            }
            else {
                throw new EngineRuntimeException(abortEx, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_ELEMENT_ABORTING, new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
            }
        }
        else {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                    ExceptionContext.CONTENT_CACHE_ELEMENT_ABORTING, new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }
    }

    /**
     * Rethrows exceptions that must not be handled by falling back to the
     * source area: source area related problems and, when a retrieval
     * timeout is configured, any problem.
     * @param t the cause of the thrown exception
     */
    private void processSourceAreaRelatedException(Throwable t) throws IOException {
        // The flag is consumed here so it affects only the exception it was set for. A source area
        // problem is rethrown as is, or wrapped, and never answered by a fallback to that same
        // area.
        if (thrownSourceAreaRelated) {
            thrownSourceAreaRelated = false;
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            else {
                throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED, null);
            }
        }

        // With a retrieval timeout, throw different exception
        if (-1 != this.sourceAreaRetrieveTimeout) {
            if (t instanceof EngineRuntimeException) {
                EngineRuntimeException ert = (EngineRuntimeException) t;
                if (ExceptionCode.CONTENT_CACHE_INTERNAL_TIMEOUT.equals(ert.getExceptionCode())) {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_RETRYABLE_READ_FAILURE, 
                            new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())},
                            ca.getRetrievalTimeoutContext(), null);
                } else {
                    throw (EngineRuntimeException) t;
                }
            } else {
                throw new EngineRuntimeException(t, ExceptionCode.CONTENT_CACHE_SOURCE_STORAGE_AREA_FAILED, null);
            }
        }
    }

    /**
     * Fills in bytes from a direct supply buffer, registering
     * the directSupply for a new buffer when necessary.
     * @param buff the buffer
     * @param off the offset in buff at which to start filling
     * @param len the number of bytes to try to fill from the direct supply buffer.
     */
    private int readFromDirectSupply(byte[] buff, int off, int len) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Filling buffer from direct supply chain: off=" + off + "; len=" + len);
        }

        if (directSupplyBuffer == null) {

            // Tell the direct supply chain we're ready for a buffer.  It will pass
            // one to us.
            boolean supplied = directSupply.waitBuffer(5000L);
            if (!supplied) {
                // We may not have received a direct buffer because we've reached the end of all available
                // bytes from the direct supply chain.  See if this is indeed the case and if so if there's
                // a remaining buffer which we should now consider to be available.
                logger.traceDetail("Did not receive a direct supply buffer, checking for EOF.");
                // Even after everything has been transferred, one last buffer may still be
                // waiting. Only when none remains is this true EOF.
                if (directSupply.isAllTransferred()) {
                    supplied = (directSupply.getBuffer() != null);
                    if (!supplied) {
                        // Truly transferred to EOF and there are no subsequent waiting buffers
                        // either.  Done reading.
                        logger.traceDetail("Direct supply transferred to EOF.");
                        setActualEOF();
                        return 0;
                    }
                }

                // Reached when no buffer arrived and the supply either has not finished or
                // finished without a last buffer. Closing it here makes the caller read from the
                // file instead.
                if (!supplied) {
                    // Unexpected, just switch back to file.
                    logger.warn("Cache file input stream could not transfer all data from " +
                            "the direct supply chain.");
                    directSupply.close();
                    directSupply = null;
                    return 0;
                }
            }
            directSupplyBuffer = directSupply.getBuffer();
            directSupplyBufferOffset = 0;
            directSupplyBufferLength = directSupply.getBufferLength();

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Received " + directSupplyBufferLength + " bytes as direct supply buffer.");
            }
        }

        // Copies the smaller of the remaining bytes and len. With 8192 bytes left in the buffer
        // and len 1000, 1000 bytes are copied and 7192 remain for the next read.
        int lenToCopy = directSupplyBufferLength;
        if (lenToCopy > len) {
            lenToCopy = len;
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Copying " + lenToCopy + " bytes from direct supply buffer.  Direct supply " +
                    "offset " + directSupplyBufferOffset + ", client buffer offset " + off);
        }
        System.arraycopy(directSupplyBuffer, directSupplyBufferOffset, buff, off, lenToCopy);

        directSupplyBufferOffset += lenToCopy;
        directSupplyBufferLength -= lenToCopy;

        // A buffer is handed back only after all of its bytes have been copied.
        if (directSupplyBufferLength <= 0) {
            directSupplyBuffer = null;

            if (directSupply != null) {
                // Hand the used buffer back to the direct supply chain
                directSupply.releaseBuffer();
            }
        }

        return lenToCopy;
    }

    /**
     * Fills in request buffer with data from the element file on disk.  Waits
     * for population as necessary.
     * @param buff - the buffer
     * @param off - the offset at which to start filling the buffer
     * @param len - the number of bytes to fill in the buffer (unless ran to EOF)
     */
    private int readFromCacheElem(byte[] buff, int off, int len) throws IOException {
       
        // The file is read only once population covers the requested range or has completed. With
        // totalBytes 4096 and len 8192, the population handler must report at least 12288 bytes
        // before the file is read; until then the loop waits for more progress.
        long targetPopSize = totalBytes + len;

        while (true) {
            if ((elemStream != null) &&
                (popHdlr == null || popHdlr.isComplete() || targetPopSize <= popHdlr.getTotalSize())) {
                // Still could have to wait for more population, but should find data on stream
               
                int numRead = readFromCacheElemStream(buff, off, len);

                if (numRead > 0) {
                    return numRead;
                }
                else {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("CacheFileInputStream read to EOF, checking true EOF, totalBytes=" + totalBytes);
                    }

                    // Hit EOF, we have to check to see if we hit true EOF.  If the
                    // population handler is null, we can trust the user of this stream
                    // is not allowed to attempt to read beyond true EOF.  If it is
                    // not null and still expects more bytes we will wait for them and
                    // therefore need to know the total size to compare to the file size.
                    if (popHdlr == null || (popHdlr.isComplete() && (popHdlr.getTotalSize() == totalBytes))) {
                        setActualEOF();
                        return 0;
                    }
                    else
                    if (popHdlr.isComplete()) {
                        // Population is complete but the file has not yet yielded all
                        // of its bytes; the file size can lag behind what the population
                        // handler reports.  Wait a little and retry the read.
                        return retryReadPopCompletedCacheElem(buff, off, len);
                    }
                }
            }

            waitOnPopulation();

            if (popHdlr.isComplete() && (popHdlr.getTotalSize() == totalBytes)) {
                // Just finished reading the entire source as it positively streamed
                // directly through the supply chain.  Done reading.
                logger.traceDetail("CacheFileInputStream transferred all data from a direct supply chain.");
                setActualEOF();
                return 0;
            }
            
            // The file is opened only after population has started. It is then positioned at
            // totalBytes so it continues after the bytes already delivered from the direct supply
            // chain or skipped for the initial offset.
            if (elemStream == null) {
                loadCacheElemStream();
                
                if (totalBytes > 0) {
                    skipFullyCacheElem();
                }                
            }
        }
    }
    
    /**
     * Tries again to attempt the read which may have failed when
     * received the pop handler completion event but not yet having
     * all bytes available for read from the file.
     * @param buff - the buffer
     * @param off - the offset at which to start filling the buffer
     * @param len - the number of bytes to fill in the buffer (unless ran to EOF)
     */
    private int retryReadPopCompletedCacheElem(byte[] buff, int off, int len) throws IOException {
        logger.traceDetail("Accounting for synch time between elem stream and pop handler");
        // Five attempts 50 ms apart give the file about 250 ms to catch up with the completed
        // population before an error is thrown.
        int failReadAvailCount = 0;
        do {
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Interrupted sleeping to allow synch time.  Obj " +
                        objId + ", elem " + cei.getElementSeqNo(), e);
                }
            }

            int numRead = readFromCacheElemStream(buff, off, len);
            if (numRead > 0) {
                return numRead;
            }

            failReadAvailCount++;
        } while (failReadAvailCount < 5);

        // The file never yielded the remaining bytes.
        throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                ExceptionContext.CONTENT_CACHE_STREAM_READ_POPULATED_MAX_RETRIES,
                new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
    }
    
    /**
     * Reads data from the cache element file already in
     * the stream established for that purpose.
     * @param buff the buffer
     * @param off the offset in the buffer filled first
     * @param len the number of bytes to try to read
     * @return the number of bytes read
     */
    private int readFromCacheElemStream(byte[] buff, int off, int len) {
    	
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Reading from cached element file: off=" + off + "; len=" + len);
        }

        int numRead = 0;
        try {
        	
            numRead = elemStream.read(buff, off, len);
        }
        catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                ExceptionContext.CONTENT_CACHE_READ_ELEMENT_FILE,
                new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Read " + numRead + " bytes from cached file.");
        }

        return numRead;
    }

    /**
     * Fills in request buffer directly from the source storage area.
     * This is called when falling back to the source area after
     * population fails.
     * @param buff - the buffer
     * @param off - the offset at which to start filling the buffer
     * @param len - the number of bytes to fill in the buffer (unless ran to EOF)
     */
    private int readFromSourceArea(byte[] buff, int off, int len) throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Reading from source storage area: off=" + off + "; len=" + len);
        }

        int numRead = sourceAreaStream.read(buff, off, len);

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Read " + numRead + " bytes from source area.");
        }

        // A result of -1 from the source marks EOF and releases the source stream at once.
        if (numRead < 0) {
            setActualEOF();
        }

        return numRead;
    }

    /**
     * Skips a number of bytes in the element file stream, opening
     * it first once population has progressed if necessary.
     * @param len - the maximum number of bytes to skip
     * @return the number of bytes actually skipped in the stream
     */
    private long skipInCacheElem(long len) throws IOException {
        if (elemStream == null) {
            waitOnPopulation();

            loadCacheElemStream();
            if (totalBytes > 0) {
                skipFullyCacheElem();
            } 
        }

        long numSkipped = skipInCacheElemStream(len);
        return numSkipped;
    }

    /**
     * Skips a number of bytes on the existing element file stream.
     * @param len - the maximum number of bytes to skip
     * @return the number of bytes actually skipped in the stream
     */
    private long skipInCacheElemStream(long len) {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Skipping in cached element file: len=" + len);
        }

        long numSkipped = 0;
        try {
            numSkipped = elemStream.skip(len);
        }
        catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                ExceptionContext.CONTENT_CACHE_SKIP_ELEMENT_FILE,
                new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }

        return numSkipped;
    }

    /**
     * Skips a number of bytes in the source storage area
     * stream, used after falling back to the source area.
     * @param len - the maximum number of bytes to skip
     * @return the number of bytes actually skipped in the stream
     */
    private long skipInSourceArea(long len) throws IOException {

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Skipping in source storage area: len=" + len);
        }

        long numSkipped = sourceAreaStream.skip(len);

        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Skipped " + numSkipped + " bytes in source area.");
        }

        return numSkipped;
    }


    /**
     * Retrieves an input stream from the target file and 
     * or directory and stores it in the field elemStream.
     */
    private void loadCacheElemStream() {
        logger.traceDetail("CacheFileInputStream served from element file after population started.");

        FileInputStream tmpContStream = null;

        try {
            // An element still being populated may sit in the inbound directory. A file opened
            // there sets inbound, which later suppresses the last-modified update.
            if (popHdlr.isPossiblyInbound()) {
                // Possible inbound file.
                try {
                    tmpContStream = new FileInputStream(getInboundFilePath());
                }
                catch (FileNotFoundException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Could not open cached element file in inbound " +
                                    "directory, will try content directory.  Obj " + objId + ", elem " + cei.getElementSeqNo());
                    }
                }
            
                if (tmpContStream != null) {
                    // No exception, inbound file found.
                    logger.traceDetail("Element file is in the inbound directory.");
                    inbound = true;
                }
            }
            
            if (tmpContStream == null) {
                // Not possibly inbound or could not be opened as inbound.
                // Try to open as a regular cache file with limited retries, since
                // opening right after population may briefly fail.
                 int retryCount = 0;
                 Exception lastRetryEx = null;
                 // Up to 10 attempts are made, with a 10 ms pause after each failure, about 100 ms
                 // in all. The last FileNotFoundException becomes the cause of the error thrown
                 // below.
                 do {
                     try {
                         tmpContStream = new FileInputStream(getElementFilePath());
                     }
                     catch (FileNotFoundException e) {
                         lastRetryEx = e;
                     }

                     if (tmpContStream == null) {
                         try {
                             Thread.sleep(10);
                         }
                         catch (InterruptedException e) {
                             if (logger.isWarnEnabled()) {
                                 logger.warn("Interrupted waiting to retry opening element file.  Obj " +
                                             objId + ", elem " + cei.getElementSeqNo(), e);
                             }
                         }

                         retryCount++;
                     }
                 } while ((tmpContStream == null) && (retryCount < 10)); // MAGIC MAX RETRIES NUMBER

                 if (tmpContStream == null) {
                     logger.traceDetail("CacheFileInputStream served from source stream after failing " +
                         "to obtain cached file stream.");

                     throw new EngineRuntimeException(lastRetryEx, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                             ExceptionContext.CONTENT_CACHE_STREAM_OPEN_ELEMENT_MAX_RETRIES,
                             new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
                 }

                 // A warning is logged only when at least one attempt failed.
                 if (logger.isWarnEnabled() && (retryCount > 0)) {
                     logger.warn("Had to retry opening element file " + retryCount + " times.  Obj " + objId + ", elem " + cei.getElementSeqNo());
                 }
            }

            // Do not set the field value to anything until after
            // successful open.
            this.elemStream = tmpContStream;
            // Cleared so the finally block does not close the stream now held by elemStream. If an
            // exception occurs before this line, the temporary stream is closed there.
            tmpContStream = null;
        }
        finally {
            if (tmpContStream != null) {
                try {
                    tmpContStream.close();
                }
                catch (Throwable t) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Problem closing temporary content stream.  Obj " +
                                    objId + ", elem " + cei.getElementSeqNo(), t);
                    }
                }
            }
        }
    }

    /**
     * Waits until the population hdlr calls back to let
     * this stream know population has made some progress
     */
    private void waitOnPopulation() throws IOException {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Waiting on cache file population.  Total bytes so far: " + totalBytes);
        }

        // The wait uses the retrieval timeout when one is set; otherwise it uses the configured
        // wait, which defaults to 60000 ms.
        long waitForProgress = sourceAreaRetrieveTimeout;
        if ( -1 == waitForProgress ) {
            waitForProgress = ConfigValueLookup.getValueAsLong(
                    "Content.CacheWaitForMoreProgress", 60000L);
        }

        boolean populationProgressed = false;
        try {
            // An interrupt is logged and leaves populationProgressed false, so it ends in the same
            // timeout exception as a lack of progress.
            populationProgressed = popHdlr.waitMoreProgress(waitForProgress);
        }
        catch (InterruptedException e) {
            if (logger.isWarnEnabled()) {
                logger.warn("Thread interrupted while waiting for population to progress.  " +
                            "Obj " + objId + ", elem " + cei.getElementSeqNo(), e);
            }
        }

        if (!populationProgressed) {
            // There was no activity for some time.  Throw
            // an exception and hope it's just a heavily
            // loaded system and not someone pulling out the
            // source fiber-channel cable.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_TIMEOUT, null,
                ExceptionContext.CONTENT_CACHE_POPULATION_NO_ACTIVITY,
                new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }

        // The progress being reported may be the abort itself, so an abort is checked after every
        // wait.
        if (popHdlr.isAborted()) {
            processAbortedPopulationHandler();
        }
    }

    /**
     *     Skips ahead in the element file sub-stream until the number of bytes
     * since the start of the sub-stream equals totalBytes
     */
    private void skipFullyCacheElem() throws IOException {
        // Size checks apply only when the element stream is a FileInputStream, whose channel
        // reports the size of the growing file.
        if (elemStream instanceof FileInputStream) {
            // Make sure the file is big enough
            FileChannel channel = ((FileInputStream) elemStream).getChannel();

            // Without a population handler the file is complete, so a file shorter than the offset
            // cannot be remedied by waiting.
            if (popHdlr == null) {
                long curSize = getCacheElemChannelSize(channel);

                if (curSize < totalBytes) {
                       throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                        ExceptionContext.CONTENT_CACHE_STREAM_SKIP_SIZE_MISMATCH,
                        new Object[] { objId, Integer.valueOf(cei.getElementSeqNo()), Long.valueOf(curSize), Long.valueOf(totalBytes) });
                }
            }
            else {                
                waitPopulatedFileSize(channel);
            }
        }

        long totalSkipped = 0;
        long numSkipped;
        // skip may skip fewer bytes than asked, so this loops until totalBytes is reached. A skip
        // of zero or less throws, which also keeps the loop from spinning.
        while (totalSkipped < totalBytes) {
            numSkipped = skipInCacheElemStream(totalBytes - totalSkipped);

            if (numSkipped <= 0) {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                    ExceptionContext.CONTENT_CACHE_SKIP_ELEMENT_FILE,
                    new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
            }

            totalSkipped += numSkipped;
        }
    }

    /**
     * Waits until both the population handler and the element file
     * hold at least totalBytes bytes; the file size may lag behind
     * the size reported by the population handler.
     */
    private void waitPopulatedFileSize(FileChannel channel) throws IOException
    {
        long curSize = popHdlr.getTotalSize();

        // Ensure the population handler has at least this many bytes available.
        if (curSize < totalBytes) {
            // Stops when enough bytes are reported or population completes. A completed but
            // shorter population falls through to the file size check below.
            do {
                waitOnPopulation();
                curSize = popHdlr.getTotalSize();
            } while ((curSize < totalBytes) && (!(popHdlr.isComplete())));
        }

        curSize = getCacheElemChannelSize(channel);

        // Due to race, may take a little time for the data to flush.  Try
        // a few more times over a short time period if necessary.
        if (curSize < totalBytes) {
            logger.traceDetail("Accounting for synch time, skipping bytes, between elem stream and pop handler.");

            // The counter grows only on a failed check, so it reaches 5 only after five checks,
            // about 50 ms apart, all found the file too short.
            int failReadAvailCount = 0;
            do {
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Interrupted sleeping to allow synch time to skip bytes.  Obj " +
                            objId + ", elem " + cei.getElementSeqNo(), e);
                    }
                }

                curSize = getCacheElemChannelSize(channel);
            } while ((curSize < totalBytes) && (++failReadAvailCount < 5));

            if (failReadAvailCount >= 5) {
                // The file never reached the populated size.
                throw new EngineRuntimeException(ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                    ExceptionContext.CONTENT_CACHE_STREAM_POPULATION_SIZE_MISMATCH,
                    new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
            }
        }
    }

    /**
     * Gets the current size of the element provided by a FileChannel.
     */
    private long getCacheElemChannelSize(FileChannel channel) {
        long curSize = 0;
        try {
            // The channel size reflects the file as it grows during population.
            curSize = channel.size();
        }
        catch (IOException e) {
            throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR, null,
                    ExceptionContext.CONTENT_CACHE_FETCH_ELEMENT_FILE_SIZE, new Object[] {objId, Integer.valueOf(cei.getElementSeqNo())});
        }
        return curSize;
    }
    
    /**
     * Falls back to the source storage area because of who-cares-what
     * reason.  The stream is now served directly from the original
     * storage area.
     */
    private void fallbackToSourceArea() {

        // Do event recording if the PCH is running.
        if (PCH.isRunning) {
            Event e = physArea.getPCHEventByGroup("Retrievals", "Retrievals Partially Serviced");
            e.recordEvent();
        }
        
        // The source stream starts at totalBytes so the client sees no gap and no repeat. After
        // 1500 bytes have been delivered, the source area is read from byte 1500 onward. From here
        // on, read and skip use only this stream.
        sourceAreaStream =
                ca.retrieve(objId, objClassId, isUpgradedObject, cei,
                                 retrievalName, totalBytes, referralBlob);

        // Don't stream directly from this from
        // this point forward
        if (directSupply != null) {
            directSupply.close();
            directSupply = null;
        }

        // Close the cache element stream
        if (elemStream != null) {
            try {
                elemStream.close();
            }
            catch (Throwable t) {
                if (logger.isWarnEnabled()) {
                    logger.warn("Problem closing cache file stream.  Obj " + objId + ", elem " + cei.getElementSeqNo(), t);
                }
            }

            elemStream = null;
        }
    }

    private void setActualEOF() {

        logger.traceDetail("CacheFileInputStream, detected actual EOF.");

        actualEOF = true;
        // The streams are released as soon as EOF is seen, without waiting for close().
        internalClose();
    }

    private void internalClose() {
        if (directSupply != null) {
            directSupply.close();
            directSupply = null;
        }

        boolean checkLastMod = false;

        // Close the stream, if one is open
        InputStream streamToClose = null;
        // The source area stream takes precedence; after a fallback, elemStream is already null.
        if (sourceAreaStream != null) {
            streamToClose = sourceAreaStream;
            sourceAreaStream = null;
        }
        else if (elemStream != null) {
            // Inbound files do not get their last modified time updated.
            streamToClose = elemStream;
            checkLastMod = !inbound;
            
            elemStream = null;
        }
        if (streamToClose != null)
        {
            try
            {
                streamToClose.close();
            }
            catch (Throwable t)
            {
                if (logger.isWarnEnabled())
                {
                    logger.warn("Problem closing stream wrapped by CacheFileInputStream.  Obj " +
                        objId + ", elem " + cei.getElementSeqNo(), t);
                }
            }

            if (checkLastMod) {
                // Now that the stream is closed, set the file's last modified
                // time if it is not already recently updated.  The last
                // modified time tracks the retrieval for LRU ordering.
                long now = System.currentTimeMillis();
                // Ten minutes. The file is touched only when its recorded or actual last-modified
                // time is older than this, so repeated reads write the time at most about once per
                // ten minutes. A file touched four minutes ago is left alone.
                long nowLessDelay = now - (10*60*1000);  // MAGIC DELTA
                // Built from the cacheCheck fields, so an old format file found in init is keyed
                // by object id.
                ElementKey key = new ElementKey(ca.getObjectStoreId().getBytes(), cacheCheckId.getBytes(), cacheCheckSeqNum);

                ElementState elemState = physArea.getElementManager().getElementState(key, false);

                if ((elemState == null) || (elemState.getElementLastModified() < nowLessDelay)) {
                    String elemFilePath = null;
                    try {
                        elemFilePath = getElementFilePath();
                        File f = new File(elemFilePath);
                        long lastMod = f.lastModified();

                        // File.lastModified returns 0 when the file is missing or cannot be read.
                        // A time of 0 is therefore recorded only when there was no element state
                        // at all.
                        if ((elemState == null) || ((lastMod != 0) && (lastMod != elemState.getElementLastModified()))) {
                            // Bring the element state up to date with the file's
                            // actual last modified time.
                            elemState = physArea.getElementManager().refreshElementState(key, lastMod, null);
                        }

                        if (lastMod < nowLessDelay) {
                            // setLastModified reports failure by returning false, and the element
                            // state is then left unchanged.
                            boolean succeeded = f.setLastModified(now);

                            if (succeeded) {
                                // Record the new last modified time in the element state.
                                lastMod = f.lastModified();
                                if (lastMod != 0) {
                                    elemState = physArea.getElementManager().refreshElementState(key, lastMod, null);
                                }
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        // Problems updating times are only logged, so closing never fails because
                        // of them.
                        if (logger.isWarnEnabled())
                        {
                            logger.warn("Problem refreshing last-modified time after closing cache element " +
                                    "file.  Obj " + objId + ", elem " + cei.getElementSeqNo(), t);
                        }
                    }
                }
            }
        }
    }

    private String getElementFilePath() {
        return CacheUtil.getElementFilePath(physArea.getRootDirectoryPath(),
            ca.getObjectStoreId(),
            cacheCheckId,
            cacheCheckSeqNum,
            cacheCheckRetrievalName,
            physArea.getStakefile().getStructureType(),
            physArea.getStakefile().getDirectoriesPerLevel(),
            physArea.getStakefile().getBitsPerSlice());
   }

    private String getInboundFilePath() {
        return CacheUtil.getInboundFilePath(physArea.getRootDirectoryPath(),
            ca.getObjectStoreId(),
            cacheCheckId,
            cacheCheckSeqNum,
            cacheCheckRetrievalName);
     }

    
}
