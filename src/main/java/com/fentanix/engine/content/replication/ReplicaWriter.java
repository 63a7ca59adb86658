package com.fentanix.engine.content.replication;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A ReplicaWriter will create content on a storage device
 */
public class ReplicaWriter extends WorkerBackgroundTask {
    private static final Logger logger = Logger.getLogger(ReplicaWriter.class, SubSystem.ContentStorage);
    private static final String clsnm = "ReplicaWriter.";

    /**
     * Debug: each writer instance gets a unique ID for debugging
     */
    protected static final AtomicLong writerId = new AtomicLong(0);

    /**
     * The connector of the storage device to write to
     */
    private ExtConnector connector = null;

    /**
     * Redirector that tells ReplicaWriter how to create content locally. Set at creation time.
     */
    protected Redirector redirector = null;

    /**
     * Input stream from which the ReplicaWriter will read the bytes to write to its targets. Set at creation time.
     */
    protected volatile InputStream content = null;

    /**
     * Id of the content to write
     */
    protected Id contentId = null;

    /**
     * Hash-sequence number of the content to write
     */
    protected long hashSequence = -1;

    /**
     * Instance ID of this writer
     */
    protected long localWriterId = 0;

    /**
     * Semaphore allocated from the Storage Area that will limit the number of writers any one storage area
     * can consume.
     */
    protected Semaphore workerSemaphore = null;

    /**
     * asyncReplication must be non-null because execute unboxes it. validateSignature and
     * contentSize may stay null.
     */
    protected Boolean asyncReplication = Boolean.FALSE;
    protected Long contentSize = null;
    protected Boolean validateContent = Boolean.FALSE;
    protected Boolean validateSignature = null;
    protected ContentSignatureInfo signatureInfo = null;

    /**
     * After each execution, contains the result of the upload.
     */
    private volatile UploadResultEntry result = new UploadResultEntry();

    /**
     * One-shot guard to make sure semaphore gets released only once
     */
    private AtomicBoolean semaphoreReleased = new AtomicBoolean(false);

    /**
     * A single flag stating that the thread that this task ran on was hung
     * and was abandoned.
     */
    protected AtomicBoolean hungThread = new AtomicBoolean(false);

    public ReplicaWriter(Redirector redirector, ExtConnector connector, InputStream content, Id contentId,
                         long hashSequence, Boolean asyncReplication, Long contentSize, Boolean validateContent,
                         ContentSignatureInfo signatureInfo, Boolean validateSignature, Semaphore semaphore) {
        super();
        this.redirector = redirector;
        this.connector = connector;
        this.content = content;
        this.contentId = contentId;
        this.hashSequence = hashSequence;
        this.asyncReplication = asyncReplication;
        this.contentSize = contentSize;
        // A null validateContent becomes FALSE. Every other argument is stored as given.
        this.validateContent = (validateContent != null) ? validateContent : Boolean.FALSE;
        this.signatureInfo = signatureInfo;
        this.validateSignature = validateSignature;
        // The counter is static and shared with subclasses, so IDs start at 1 and are unique
        // across all writer kinds.
        localWriterId = writerId.incrementAndGet();

        this.workerSemaphore = semaphore;

        // The connector is set before any outcome is known, so failure paths and toString can name
        // the device.
        result.setConnector(connector);

        // Try to acquire a semaphore for the parent Storage Area to ensure that no one storage area can consume
        // more than its prescribed share of writer threads.
        try {
            // Waits up to 5000 ms for a permit. On a timeout or an interrupt the constructor
            // throws while holding no permit, so there is nothing to release.
            boolean acquired = workerSemaphore.tryAcquire(5000, TimeUnit.MILLISECONDS);
            if (!acquired) {
                EngineRuntimeException ere = new EngineRuntimeException(
                        ExceptionCode.CONTENT_ASA_WRITER_SEMAPHORE_FAILED, null,
                        ExceptionContext.CONTENT_ASA_ITEM_CONTEXT,
                        new Object[]{redirector.getStorageAreaId(), connector.getConnectorId(), contentId,
                                Long.valueOf(hashSequence)});
                result.setEx(ere);
                throw ere;
            }
        } catch (InterruptedException e) {
            EngineRuntimeException ere = new EngineRuntimeException(e,
                    ExceptionCode.CONTENT_ASA_WRITER_SEMAPHORE_FAILED, null,
                    ExceptionContext.CONTENT_ASA_ITEM_CONTEXT,
                    new Object[]{redirector.getStorageAreaId(), connector.getConnectorId(), contentId,
                            Long.valueOf(hashSequence)});
            throw ere;
        }
    }

    /**
     * Acquires no permit and sets no connector. A subclass using it must do its own setup and
     * acquire its own permit.
     */
    protected ReplicaWriter() {
        super();
    }

    @Override
    protected void execute(Id id, String name) {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg) {
            logger.traceDetail(this.toString() + " thread starting");
        }

        boolean pipeException = false;
        boolean flushStreamAfterFailure = false;

        try {
            if (lg) {
                logger.traceDetail("Attempting to create content [" + contentId + "] in local site for storage device "
                        + connector.getConnectorId());
            }

            // The async path passes size, validation flags and signature info; the sync path
            // passes only the ID and hash sequence.
            if (asyncReplication) {
                redirector.replicateContentLocally(connector, content, contentId, hashSequence, contentSize,
                        validateContent, signatureInfo, validateSignature);
            } else {
                redirector.createContentLocally(connector, content, contentId, hashSequence);
            }

            // SUCCESS is set only when the create call returned without throwing.
            result.setStatus(UploadResultEntry.Status.SUCCESS);
        } catch (Throwable t) {
            logger.error(this.toString() + " failed", t);

            boolean preexistingContent = false;
            EngineRuntimeException ee = null;

            if (t instanceof EngineRuntimeException) {
                ee = (EngineRuntimeException) t;
                // A closed or timed-out pipe means the input stream failed, not the device. Such a
                // stream is neither drained nor reported offline.
                if ((ee.getExceptionCode() == ExceptionCode.CONTENT_PIPE_CLOSED) ||
                        (ee.getExceptionCode() == ExceptionCode.CONTENT_PIPE_TIMEOUT)) {
                    pipeException = true;
                } else if (ee.getExceptionCode() == ExceptionCode.CONTENT_ASA_OBJECT_EXISTS) {
                    preexistingContent = true;
                }
            } else {
                ee = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            result.setEx(ee);

            // Save the storage device for offline tracking if there was any kind of exception
            // other than an input stream exception.
            if (!pipeException) {
                // Indicate that we should consume input stream after releasing the Semaphore
                flushStreamAfterFailure = true;

                // Track the device for offline only if it wasn't an existing content exception
                // In that case, we know the storage device is still up and available.
                if (!preexistingContent) {
                    // An "object exists" failure shows the device answered, so only the other
                    // non-pipe failures track it as offline.
                    ConnectivityTask.trackOfflineReplica(connector.getObjectStoreId(), connector.getConnectorId(),
                            10);
                }
            }
        } finally {
            // The permit is released in finally, before draining, so a slow drain does not hold
            // one of the storage area's writer slots.
            releaseSemaphore();
        }

        // Drain whatever is left in the stream unless the pipe itself failed.
        if (!pipeException) {
            // Read any remaining input to EOF. After success, leftover bytes mean the device
            // stopped before the end, which is worth a warning. After a failure the leftovers are
            // expected.
            long numConsumed = consumeStream();
            if (numConsumed > 0) {
                if (flushStreamAfterFailure) {
                    if (lg) {
                        logger.traceDetail(this.toString() + " threw away " + numConsumed + " bytes from " +
                                "input stream after write failure");
                    }
                } else {
                    logger.warn(this.toString() + " threw away " + numConsumed + " bytes from " +
                            "input stream after storage device finished creating the content.");
                }
            }
        }
    }

    protected long consumeStream() {
        long numConsumed = 0;
        // Reads in 128 KB chunks. Any read failure ends the drain, and the count read so far is
        // returned.
        byte[] buffer = new byte[128 * 1024];
        try {
            while (true) {
                int sz = content.read(buffer);
                if (sz < 0) {
                    break;
                }
                numConsumed += sz;
            }
        } catch (Throwable t) {
            logger.error(this.toString() + " failed reading the input stream to EOF", t);
        }

        return numConsumed;
    }

    // ReplicaWriter always has only one storage device.
    public int getNumSuceeded() {
        // A writer has exactly one device, so the count is 1 or 0.
        if (result.getStatus() == UploadResultEntry.Status.SUCCESS) {
            return 1;
        } else {
            return 0;
        }
    }

    public List<UploadResultEntry> getResults() {
        List<UploadResultEntry> results = new LinkedList<UploadResultEntry>();
        results.add(result);
        return results;
    }

    public List<UploadResultEntry> getSuccessfulResults() {
        if (result.getStatus() == UploadResultEntry.Status.SUCCESS) {
            return getResults();
        } else {
            return new LinkedList<UploadResultEntry>();
        }
    }

    public boolean writeComplete() {
        if (result.getStatus() == UploadResultEntry.Status.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Both this and writeComplete are false while the status is neither SUCCESS nor FAILED.
     */
    public boolean writeFailed() {
        // ReplicaWriter always has only one storage device.
        if (result.getStatus() == UploadResultEntry.Status.FAILED) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hungThread() {
        return hungThread.get();
    }

    /**
     * Called when the thread is abandoned as hung. It tracks the device offline, releases the
     * permit and forces FAILED. It returns the previous flag, so true means the writer was already
     * marked hung.
     */
    public boolean setHungThread() {
        // Do offline processing and decrement writer count
        ConnectivityTask.trackOfflineReplica(connector.getObjectStoreId(), connector.getConnectorId(),
                10);
        releaseSemaphore();
        result.setStatus(UploadResultEntry.Status.FAILED);
        return hungThread.getAndSet(true);
    }

    @Override
    protected String getName(Id id, String name) {
        return ReplicaWriter.class.getSimpleName() + "." + localWriterId;
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    /**
     * Return the name of this writer instance with its content ID and status
     */
    public String toString() {
        return ReplicaWriter.class.getSimpleName() + "." + localWriterId + ", contentId=" + contentId + ", status="
                + result.getStatus().name();
    }

    /**
     * Release the Storage Area semaphore once.
     */
    protected void releaseSemaphore() {
        // getAndSet makes the release one-shot. execute's finally and setHungThread may both reach
        // here, possibly on different threads, and a second release would add a permit that was
        // never acquired.
        boolean alreadyReleased = semaphoreReleased.getAndSet(true);
        if (!alreadyReleased) {
            workerSemaphore.release();
        }
    }
}
