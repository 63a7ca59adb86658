package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentElementInfo;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * SourceAreaReader is a special acting WorkerBackgroundTask that is intended to run in this package.
 * Its goal is to read from the source area (e.g. on a different machine) to
 * a local buffer.
 */
final class SourceAreaReader extends WorkerBackgroundTask
{
    private static final Logger logger = Logger.getLogger(SourceAreaReader.class,
                                                          SubSystem.ContentCache);
    
    /**
     * A byte, so names wrap after 127 to -128 and repeat every 256 readers. It is static, so
     * increments are synchronized on the class.
     */
    private static byte bkgReaderCounter = 0;
    
    // This is the default size when unspecified by the calling method.
    static final int TRANSFER_SIZE = 1048576;

    // The next two are the defaults used for the local content cache backing store.
    private final static int MAX_SIZE_BKG_READ_BUFFERS = 128;
    private final static int MAX_NUM_BKG_READ_BUFFERS = 3;

    /**
     * The configured values are in kilobytes; the default 128 becomes 131072 bytes.
     */
    private final static int maxSizeBkgReadBuffers = 1024 * ConfigValueLookup.getValueAsInt("Content.CacheSourceBkgReaderMaxBufferSizeK", MAX_SIZE_BKG_READ_BUFFERS);
    private final static int maxNumBkgReadBuffers = ConfigValueLookup.getValueAsInt("Content.CacheSourceBkgReaderMaxBuffers", MAX_NUM_BKG_READ_BUFFERS);

    // The next two are the defaults used for the local content cache backing store.
    private final static long MAX_PER_BUFFER_PORTION_TIME = 500;   //  ms 
    private final static int MAX_PER_BUFFER_PORTION_SIZE = 256;   // kilobytes
    /**
     * Waiting allowance is 500 ms for each started 256 KB portion of a transfer buffer.
     */
    private final static long maxPerBufferPortionTime = ConfigValueLookup.getValueAsLong("Content.CacheSourceMaxPerBufferPortionTime", MAX_PER_BUFFER_PORTION_TIME);
    private final static long maxPerBufferPortionSize = 1024 * ConfigValueLookup.getValueAsLong("Content.CacheSourceMaxPerBufferPortionSizeK", MAX_PER_BUFFER_PORTION_SIZE);

    private String taskName;
    private BaseContentArea ca;
    private Id objId;
    private Id objClassId;
    private boolean isUpgradedObject;
    private ContentElementInfo cei;
    private String retrievalName;
    private byte[] referralBlob;
    /**
     * Volatile because release() may read it from another thread while the reader thread sets it
     * to null.
     */
    private volatile DirectSupply directSupply;
    private int transferSize;
    private int maxBuffers;  // maximum number of read buffers
    private long maxTimeIfWaiting;
    /**
     * filledBuffers and fillLengths are paired entry for entry and guarded by this. The reader
     * adds at the front and the consumer takes from the back, so buffers are delivered in read
     * order.
     */
    private final LinkedList filledBuffers = new LinkedList();  // temporary buffers, e.g. this is where the content is filled in
    private final LinkedList fillLengths = new LinkedList();  // actual lengths as a ints that goes with filledBuffers
    /**
     * Released buffers go in at the front and are reused from the back.
     */
    private final LinkedList availBuffers = new LinkedList();  // if not empty, then these are just like filled buffers, but already released
    private volatile Exception sourceProb;
    private volatile boolean allTransferred;
    private boolean finished;
    /**
     * Set by the consumer while blocked in waitFilledBuffer and read without locking by the reader
     * to shorten its direct supply wait.
     */
    private volatile long waitingFilledBufferTime;  // value of 0 means not waiting
    /**
     * A buffer queued to filledBuffers while the closed direct supply may still be using it;
     * getReadBuffer will not hand it out again.
     */
    private byte[] directSupplyFrozenBuffer;

    SourceAreaReader(BaseContentArea ca, Id objId, Id objClassId, boolean isUpgradedObject, ContentElementInfo cei, String retrievalName, byte[] referralBlob, DirectSupply directSupply, int desiredDirectSupplyBuffSize)
    {
        byte counter;
        synchronized(SourceAreaReader.class) {
            counter = bkgReaderCounter++;
        }
        this.taskName = "PopulationSourceAreaReader-" + counter;
        this.ca = ca;
        this.objId = objId;
        this.objClassId = objClassId;
        this.isUpgradedObject = isUpgradedObject;
        this.cei = cei;
        this.retrievalName = retrievalName;
        this.referralBlob = referralBlob;
        this.directSupply = directSupply;

        // Set the behavior variables
        transferSize = desiredDirectSupplyBuffSize;
        // A nonpositive requested size falls back to the configured transfer size, 1 MB by
        // default.
        if (transferSize <= 0) {
            transferSize = ConfigValueLookup.getValueAsInt("Content.CacheTransferSize", TRANSFER_SIZE);
            logger.traceDetail("SourceAreaReader: Using CONTENT_CACHE_TRANSFER_SIZE: " + transferSize);
        }

        // Rounds up, then caps. With 131072 bytes allowed: a 1 MB transfer gives 1 buffer, 64 KB
        // gives 2, 48 KB gives 3, and 32 KB gives 4, capped to 3.
        maxBuffers = maxSizeBkgReadBuffers / transferSize;
        if (maxSizeBkgReadBuffers % transferSize != 0) {
            ++maxBuffers;
        }
        if (maxBuffers > maxNumBkgReadBuffers) {
            maxBuffers = maxNumBkgReadBuffers;
        }

        // 1 MB transfer: 4 portions of 256 KB, so 2000 ms. 300 KB: 1 full portion plus a
        // remainder, so 1000 ms. 256 KB or less: 500 ms.
        maxTimeIfWaiting = maxPerBufferPortionTime;
        if (transferSize > maxPerBufferPortionSize) {
            maxTimeIfWaiting = maxPerBufferPortionTime * (transferSize/maxPerBufferPortionSize);
            if ((transferSize % maxPerBufferPortionSize) != 0) {
                maxTimeIfWaiting += maxPerBufferPortionTime;
            }
        }
    }

    /**
     * Release this object from the thread it is being executed from.
     * An object's release method should be called just once.
     */
    public void release()
    {
        super.release();
        // Local copy, since the reader thread may set the field to null between the check and the
        // close.
        DirectSupply tmpDirSupp = directSupply;
        if (tmpDirSupp != null) {
            tmpDirSupp.close();
        }
    }

    /**
     * Wait for a filled buffer to become available or source reading to finish.
     * 
     * @return true if a buffer exists or false if reading finished and no buffer exists
     */
    synchronized boolean waitFilledBuffer()
    {
        // Loops so spurious wakeups and interrupts (logged only) go back to waiting. False is
        // returned only when reading has finished and nothing is queued, so buffers queued before
        // finishing are still delivered.
        try {
            boolean exists = false;
            do {
                exists = (filledBuffers.size() != 0);
                if (!exists) {
                    if (finished) {
                        return false;
                    }
                    logger.traceDetail("Waiting for a filled buffer.");
                    // Lets the reader see that the consumer is blocked so it can give up on the
                    // direct supply sooner.
                    waitingFilledBufferTime = System.currentTimeMillis();
                    try {
                        wait();
                    }
                    catch (InterruptedException e) {
                        if (logger.isWarnEnabled()) {
                            logger.warn("Interrupted waiting for filled buffer.  Obj " + objId + ", elem " + cei.getElementSeqNo(), e);
                        }
                    }
                }
                else if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("A filled buffer exists.  " + filledBuffers.size() + " buffers.");
                }
            } while (!exists);
            return exists;
        }
        finally {
            // Cleared on every exit, including the false return.
            waitingFilledBufferTime = 0;
        }
    }

    /**
     * Get a filled buffer.  This does not block; throws if no filled buffer exists,
     * so waitFilledBuffer should be invoked first.
     * 
     * Be sure to release it by calling releaseFilledBuffer.
     * 
     * @return buffer
     */
    synchronized byte[] getFilledBuffer()
    {
        if (filledBuffers.size() == 0) {
            throw new IllegalStateException("Retrieving filled buffer when none exists.  Obj " + objId + ", elem " + cei.getElementSeqNo());
        }
        // The oldest buffer; it stays queued until releaseFilledBuffer, so getBufferFillLength
        // returns its matching length.
        return (byte[]) filledBuffers.getLast();
    }

    /**
     * Get the length of the returned buffer from getFilledBuffer method.
     * This does not block; throws if no filled buffer exists.
     * 
     * @return buffer fill length
     */
    synchronized int getBufferFillLength()
    {
        if (fillLengths.size() == 0) {
            throw new IllegalStateException("Retrieving buffer fill length when none exists.  Obj " + objId + ", elem " + cei.getElementSeqNo());
        }
        Integer ilen = (Integer) fillLengths.getLast();
        return ilen.intValue();
    }

    /**
     * Release a filled buffer so it can be reused for reading.  This does not block;
     * throws if no filled buffer exists.
     */
    synchronized void releaseFilledBuffer()
    {
        if (filledBuffers.size() == 0) {
            throw new IllegalStateException("Releasing buffer when no buffer to release.  Obj " + objId + ", elem " + cei.getElementSeqNo());
        }
        // Removes the same oldest entry that getFilledBuffer and getBufferFillLength returned,
        // keeping both lists paired.
        byte[] buff = (byte[]) filledBuffers.removeLast();
        availBuffers.addFirst(buff);
        fillLengths.removeLast();
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Released a filled buffer.  " + filledBuffers.size() + " buffers left.  " + availBuffers.size() + " buffers available.");
        }
        notifyAll();   // need to notify the background reader thread possibly waiting for an available buffer
    }

    /**
     * Simple internal accessor method used by the populating thread to determine
     * if the source area has been fully transferred and there are no more buffers
     * to fill.
     */
    boolean isAllTransferred()
    {
        return allTransferred;
    }
    
    Exception getSourceAreaProblem()
    {
        return sourceProb;
    }

    // *************************************************************************************************
    // ************************ The following are overridden methods from the superclass ***************
    // *************************************************************************************************
    /**
     * Get the name associated with the executing thread.
     */
    protected String getName(Id id, String name)
    {
        return taskName;
    }

    protected Logger getLogger()
    {
        return logger;
    }

    /**
     * This is the end entry into the new thread.  Read from the
     * source area into buffers, which would ultimately feed into
     * the target area.
     * 
     * This implementation will not throw an exception.
     */
    protected final void execute(Id id, String name)
    {
        // Catches everything so no exception escapes the background thread; the call context is
        // closed afterwards.
        try {
            doReading();
        }
        catch (Throwable t) {
            if (logger.isErrorEnabled()) {
                logger.error("Problem reading source storage area stream in background.  Obj " + objId + ", elem " + cei.getElementSeqNo(), t);
            }
        }
        CallState.getCallContext().close();
    }



    // ************************************************************************************************
    // **************************** The following are internal methods *******************************
    // ************************************************************************************************
    private void doReading()
    {
        InputStream sourceAreaIS = null;
        try {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("Background reading from source area.  Obj " + objId + ", elem " + cei.getElementSeqNo() + ", transfer size " + transferSize + ", max buffers " + maxBuffers);
                logger.traceDetail("Based on transfer size, will wait maximum " + maxTimeIfWaiting + " ms. for direct supply to consume buffer if population waiting for a buffer.");
            }
            try {
                // A failure here is recorded for the populating thread. The finally block still
                // marks the reader finished, so a waiting consumer wakes.
                sourceAreaIS = ca.retrieve(objId, objClassId, isUpgradedObject, cei, retrievalName, 0, referralBlob);
            }
            catch (RuntimeException e) {
                // Record the problem so the populating thread can see it.
                if (logger.isWarnEnabled()) {
                    logger.warn("Background source area reader ending early because of problem fetching stream.  Obj " + objId + ", elem " + cei.getElementSeqNo(), e);
                }
                sourceProb = e;
                return;
            }

            int numRead;
            byte[] buff;

            do {
                // May block until a buffer is released, and returns null when stopping, so this
                // check must come before buff is used.
                buff = getReadBuffer();
                if (shouldStop()) {
                    return;
                }
                numRead = 0;
                try {
                    // Read failures are stored rather than thrown; the loop ends and the consumer
                    // sees them through getSourceAreaProblem.
                    numRead = sourceAreaIS.read(buff);
                }
                catch (IOException e) {
                    sourceProb = e;
                }
                catch (RuntimeException e) {
                    sourceProb = e;
                }
                if (sourceProb != null) {
                    // We should stop here if source cannot be read.
                    if (logger.isWarnEnabled()) {
                        logger.warn("Background source area reader ending early because of problem reading stream.  Obj " + objId + ", elem " + cei.getElementSeqNo(), sourceProb);
                    }
                    break;
                }

                // -1 is end of stream. With a nonempty buffer, InputStream.read never returns 0,
                // so 0 is treated as a broken stream and ends up in execute's catch.
                if (numRead <= 0) {
                    if (numRead == 0) {
                        // This is very bad
                        throw new IllegalStateException();
                    }
                    // All read
                    logger.traceDetail("All read in background source area reader.");
                    if (directSupply != null) {
                        directSupply.setAllTransferred();
                    }
                    // Set under the lock with notifyAll so threads waiting on this object see the
                    // final state.
                    synchronized(this) {
                        allTransferred = true;
                        notifyAll();
                    }
                    break;
                }
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Background read length of " + numRead);
                }

                if (directSupply != null) {
                    logger.traceDetail("Supply buffer to direct supply chain.");
                    // The direct supply gets each buffer before it is queued. If refused, the
                    // direct supply is dropped, but the buffer is still queued for the populating
                    // thread.
                    boolean supplied = directSupply.supplyBuffer(buff, numRead);
                    if (!supplied) {
                        logger.traceDetail("Buffer could not be supplied.");
                        directSupply.close();
                        directSupply = null;
                    }
                }
                // Now we can add buff to the write queue, i.e. the filled buffers queue
                synchronized(this) {
                    // Both lists change in one synchronized block to keep buffer and length
                    // paired.
                    filledBuffers.addFirst(buff);
                    fillLengths.addFirst(numRead);
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Added filled buffer, " + filledBuffers.size() + " buffers.");
                    }
                    notifyAll();  // Make sure the background writer thread wakes up and retrieves the filled buffer
                }

                // Wait for the target stream through the directSupply to consume
                // its buffers before going to get the next buffer from source.
                if (directSupply != null) {
                    while (true) {
                        // If the consumer is not waiting, the full allowance is used. Otherwise
                        // only the remainder counted from when it began waiting, e.g. a 2000 ms
                        // allowance and 1500 ms already waited leaves 500 ms. Once exceeded, polls
                        // every 10 ms.
                        long curWaitingTime = waitingFilledBufferTime;
                        long timeToWait = maxTimeIfWaiting;
                        if (curWaitingTime != 0) {
                            long now = System.currentTimeMillis();
                            long curWaitingTimePlus = curWaitingTime+maxTimeIfWaiting;
                            if (curWaitingTimePlus > now) {
                                timeToWait = (curWaitingTimePlus-now);
                            }
                            else {
                                timeToWait = 10;
                            }
                        }
                        boolean ready = directSupply.waitReadyNextBuffer(timeToWait);
                        if (shouldStop()) {
                            return;
                        }
                        if (!ready) {
                            // The consumer is blocked, so the direct supply is abandoned and
                            // reading continues into filledBuffers only.
                            if (curWaitingTime != 0) {
                                logger.traceDetail("Direct supply chain not ready for another buffer and population thread waiting, need to move on.");
    
                                // Close the direct supply chain, so that the caller takes over
                                // and does the rest asynchronously.  We need to freeze the
                                // buff that was just added to filledBuffers until control returns
                                // to the caller through code in this class.
                                directSupply.close();
                                directSupply = null;
                                directSupplyFrozenBuffer = buff;
                                // Continue reading into the filled buffers without the direct supply chain
                                break;
                            }
                            else if (directSupply.isClosed()) {
                                logger.traceDetail("Direct supply chain already closed by client.");
                                // The direct supply is now sprung, and so there is nothing left 
                                // here to do directly.  Just get rid of it here; the populating
                                // thread should see that since the population is not marked done.
                                directSupply = null;
                                // This returns control to the top loop, where the buff 
                                // to be filled is retrieved yet again.
                                break;
                            }
                            // Nobody is blocked on the queue, so keep giving the direct supply
                            // more time.
                            logger.traceDetail("Direct supply chain not ready for another buffer but population thread not waiting, continuing to wait.");
                        }
                        else {
                            // Direct supply chain is ready for another buffer
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("Direct supply chain ready for another buffer.");
                            }
                            break;
                        }
                    }
                }
            } while (!shouldStop());
        }
        finally {
            // Runs on every exit path. finished is set last under the lock and notified, so
            // waitFilledBuffer cannot wait forever.
            if (directSupply != null) {
                directSupply.close();
            }
            if (sourceAreaIS != null) {
                try {
                    sourceAreaIS.close();
                }
                catch (Throwable t) {
                    logger.warn("Problem closing source area stream", t);
                }
            }
            synchronized (this) {
                finished = true;
                notifyAll();
            }
        }
    }

    /**
     * Reuses a released buffer if any; otherwise allocates while fewer than maxBuffers are queued,
     * else waits for a release. An interrupt is logged and waiting continues. Returns null when
     * the task should stop.
     */
    private synchronized byte[] getReadBuffer()
    {
        byte[] buff = null;
        while (true) {
            if (availBuffers.size() != 0) {
                buff = (byte[]) availBuffers.removeLast();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("Reused available buffer, " + availBuffers.size() + " buffers left.");
                }
                // The frozen buffer may still be in use by the closed direct supply, so a fresh
                // array replaces it.
                if (buff == directSupplyFrozenBuffer) {
                    // Plan a different buffer since the direct supply chain is not yet done using
                    // the currently available buffer, and so this thread should
                    // not have a handle to it anymore.
                    buff = new byte[transferSize];
                    logger.traceDetail("Buffer is frozen by direct supply chain, allocating new buffer.");
                }
            }
            else if (filledBuffers.size() < maxBuffers) {
                buff = new byte[transferSize];
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("No available buffer, allocating new one.  Current filled buffers " + filledBuffers.size());
                }
            }
            else {
                logger.traceDetail("Waiting for next available buffer.");
                try {
                    wait();
                }
                catch (InterruptedException e) {
                    if (logger.isWarnEnabled()) {
                        logger.warn("Interrupted waiting for a background source area read buffer to become available.  Obj " + objId + ", elem " + cei.getElementSeqNo(), e);
                    }
                }
            }
            if (shouldStop()) {
                return null;
            }
            if (buff != null) {
                break;
            }
        }
        return buff;
    }
}
