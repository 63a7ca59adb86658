package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BlockingPipe;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * An upload worker runs as a background task.  It accepts
 * bytes it is sent into a pipe and the uploader uploads them
 * to the content area.
 */
public class ContentUploadWorker extends WorkerBackgroundTask {
    private static Logger logger = Logger.getLogger(ContentUploadWorker.class, SubSystem.ContentStorage);
    private BlockingPipe pipe;
    private ContentStreamUploader uploader;
    private Id workerId; // we just use the contentId of the uploader
    /**
     * Starts with no permits, so collectResults blocks until execute releases one, which it does
     * once whether the upload succeeded or failed.
     */
    private Semaphore completionSema = new Semaphore(0);
    /**
     * Volatile because execute writes it on the task thread while send and collectResults read it
     * on the caller's thread.
     */
    private volatile EngineRuntimeException uploadExc = null;
    private long lastSendTime = 0;
    private int ttlMs = 0;
    private long lastOffset = 0;
    
    public ContentUploadWorker(BlockingPipe pipe, ContentStreamUploader uploader, int ttlMs) {
        this.pipe = pipe;
        this.uploader = uploader;
        this.ttlMs = ttlMs;
        this.lastSendTime = System.currentTimeMillis();
        workerId = uploader.getContentId();
    }
    
    public void start() {
        TaskManager.runTask(this, workerId, "ContentUploadWorker");
    }
    
    @Override
    protected void execute(Id taskId, String log) {
        try {
            // Runs on the task thread and consumes what send pushes into the pipe until the upload
            // ends.
            uploader.doUpload();
        }
        catch (EngineRuntimeException e) {
            uploadExc = e;
            logger.logError(uploadExc);
        }
        catch (Throwable t) {
            // Other throwables are wrapped so callers of send and collectResults only ever see an
            // EngineRuntimeException.
            uploadExc = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            logger.logError(uploadExc);
        }
        // signal completion; collectResults rethrows uploadExc if set
        completionSema.release();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

    @Override
    protected String getName(Id id, String log) {
        return "ContentUploadWorker-" + id.toString();
    }

    public Id getWorkerId() {
        return workerId;
    }
    
    /**
     * Sends bytes into the pipe for uploading.
     * 
     * @param bytes Bytes to transmit to a content area
     * @param length Number of bytes to transmit
     * @param last True if this is the last buffer
     * @param passByReference if true, we pass the bytes buffer by reference
     */
    public void send(byte[] bytes, int length, boolean last, boolean passByReference) {
        lastSendTime = System.currentTimeMillis();  // must be set first thing because we check it in isExpired
        if (null != uploadExc) {
            // A failed upload surfaces on the next send instead of letting the caller keep feeding
            // a pipe whose reader has stopped.
            throw uploadExc;
        }
        if (passByReference) {
            pipe.send(bytes, length, last);
        }
        else {
            pipe.write(bytes, 0, length, last);
        }
        // Counts only bytes the pipe accepted; it does not advance if send or write throws.
        lastOffset += length;
    }
    
    /**
     * return the contentAreaId for this worker
     */
    public Id getContentAreaId() {
        return uploader.getContentAreaId();
    }
    
    /**
     * Waits for upload to complete, collects signatures and
     * then returns
     * @param cookieMap a map of cookie blobs managed by the store service
     */
    public void collectResults(Map cookieMap) {
        // check if we have an exception already
        if (null != uploadExc) {
            throw uploadExc;
        }
        
        // The worker thread may take longer than a single pipe write timeout
        // to drain the pipe, so the wait time is based on the combination
        // of the configured pipe write-timeout and the current size
        // of the pipe buffer.
        long timeoutMs = pipe.getWriteTimeout();
        // Allows one write timeout per buffered entry plus one, e.g. a 30000 ms timeout with 3
        // entries gives 30000 * 4 = 120000 ms; an empty pipe still waits one timeout.
        timeoutMs *= (1 + pipe.size());
        
        try {
            // If worker thread exited with an exception, it will
            // release to us.  We will double-check and rethrow
            // it below.
            
            boolean bOk = completionSema.tryAcquire(1, timeoutMs, TimeUnit.MILLISECONDS);
            
            // Check for exception again below:
            if (null != uploadExc) {
                // Checked before bOk so an upload failure is reported in preference to a timeout.
                throw uploadExc;
            }
            if (!bOk) {
                // we timed-out on waiting for completion semaphore
                throw new EngineRuntimeException(ExceptionCode.CONTENT_PIPE_TIMEOUT, Long.valueOf(timeoutMs));
            }
        }
        catch (InterruptedException e) {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        
        // Reached only after the completion permit was taken and no upload exception was recorded.
        uploader.collectResults(cookieMap);
    }
    
    /**
     * Checks if this worker has been idle for longer than ttlMs
     */
    public boolean isExpired() {
        long intervalSinceLastSend = System.currentTimeMillis() - lastSendTime;
        // Strictly greater, so with ttlMs 0 any send older than one millisecond expires.
        boolean expired = (intervalSinceLastSend > this.ttlMs);
        if (expired) {
            logger.warn(this.getName(this.workerId, null) + ": aborting pipe due to expiration.  " +
                    "Interval since last send [" + intervalSinceLastSend + "] is greater than ttl [" + ttlMs + "]");
            // Aborting is a side effect of the check; every call past the ttl aborts the pipe
            // again.
            this.pipe.abort();
        }
        return expired;
    }
    
    /**
     * Gets the total number of bytes sent into the pipe
     */
    public long getLastOffset() {
        return this.lastOffset;
    }
    
    public String toString() {
        long elapsedTimeSinceLastSend = System.currentTimeMillis() - this.lastSendTime;
        return (this.uploader != null ? "objectId=" + this.uploader.getObjectId() + ", seqNo=" + this.uploader.getSeqNo() + 
                    ", contentId=" + this.uploader.getContentId() + ", storageAreaId=" + this.uploader.getContentAreaId() : "") + 
                (this.workerId != null ? ", workerId=" + this.workerId + ", " : "") +
                "elapsedTime=" + elapsedTimeSinceLastSend + "(ms), lastOffset=" + this.lastOffset; 
    }
    
}
