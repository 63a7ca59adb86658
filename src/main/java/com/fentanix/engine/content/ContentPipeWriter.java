/*
 * Copies a source stream into a BlockingPipe on a background task: start hands this writer to the
 * TaskManager, and execute reads fixed-size chunks, sends each one as a block, and marks the block
 * from the end-of-stream read as the last. After closing the source it waits for the reader to
 * drain the pipe by polling its size. lastSendTime is refreshed on every send and whenever the
 * pipe shrinks, and isExpired aborts the pipe once that time is older than ttlMs. The pipe is
 * closed at the end, including after an exception.
 */
package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BlockingPipe;
import com.fentanix.apiimpl.util.BufferedBlock;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.UploadStream;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;

/**
 * <code>ContentPipeWriter</code> writes an InputStream to a BlockingPipe in a
 * background task.
 */
public class ContentPipeWriter extends WorkerBackgroundTask {
    private static Logger logger = 
        Logger.getLogger(ContentPipeWriter.class, 
                         SubSystem.ContentStorage);

    private static final String clsnm =
        "ContentPipeWriter.";

    /**
     * Placeholder only; the constructor always replaces it with the configured or supplied size.
     */
    private int contentBufferSize = 1024;
    /**
     * Pause between pipe-size polls while waiting for the drain, 2000 ms unless configured.
     */
    private long pipeDrainCheckDelayMS =
        ConfigValueLookup.getValueAsLong("Content.PipeDrainCheckDelay",
                                         2000l);
    private BlockingPipe pipe;
    private InputStream sourceStream;
    private String writerName =
        null;
    private Id workerId = null;
    /**
     * Time of the last sign of progress, either a send or a shrinking pipe; isExpired measures
     * idleness from here.
     */
    private long lastSendTime = System.currentTimeMillis();
    /**
     * With zero, the drain wait ends as soon as more than a millisecond passes without progress.
     */
    private int ttlMs = 0;

    public ContentPipeWriter(Id workerId, 
                             InputStream sourceStream,
                             BlockingPipe pipe, 
                             int bufferSize,
                             int ttlMs)
    {
        this.workerId =
            workerId;
        this.sourceStream = sourceStream;
        this.pipe = pipe;
        this.ttlMs =
            ttlMs;
        // Use configurable content buffer size or the specified.
        contentBufferSize =
            ConfigValueLookup.getValueAsInt("Content.PipeWriterSizeBytes",
                                            bufferSize);
        // Used both as the task name and as the prefix of every log line.
        writerName =
            clsnm + workerId;
    }

    public void start() {
        TaskManager.runTask(this,
                            workerId,
                            writerName);
    }

    @Override
    protected void execute(Id id,
                           String name) {
        try {
            byte[] data = new byte[contentBufferSize];
            int numRead = -1;
            long totalBytes = 0;

            // The end-of-stream read still sends a block, with a count of -1 and last set, so the
            // reader receives an end marker; shouldStop is checked only after each send.
            do {
                boolean last = false;
                
                // Read the data.
                numRead = sourceStream.read(data);

                // Set the last flag if done.
                if (numRead < 0)
                    last =
                            true;
                else
                    totalBytes += numRead;

                // Send the data.
                BufferedBlock block = UploadStream.allocate(data, numRead, last);
                // Set before send, so time spent blocked in send counts toward idleness.
                lastSendTime =
                    System.currentTimeMillis();
                pipe.send(block);

                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(getName() + ": wrote " + totalBytes + 
                                       " bytes to pipe.  pipe size=" + pipe.size());
            } while (numRead != -1 && !shouldStop());
            sourceStream.close();

            /// Wait for the reader to drain the pipe unless the writer has
            /// been killed.
            int prevSize =
                pipe.size();
            // Ends when the pipe is empty, the writer has expired or been stopped, or the sleep is
            // interrupted.
            while (prevSize > 0 && !isExpired() && !shouldStop()) {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(getName() + ": Waiting for pipe to drain.  Current size=" + 
                                       prevSize);
                // Wait a while and then check if anything was read since the last check (which
                // would indicate client activity out of this thread).
                try {
                    Thread.sleep(pipeDrainCheckDelayMS);
                    int curSize =
                        pipe.size();
                    // Only a drop in size counts as reader activity; polls of 3, 3, 2 reset the
                    // clock only on the third.
                    if (curSize < prevSize) {
                        lastSendTime =
                            System.currentTimeMillis();
                        prevSize =
                                curSize;
                    }
                } catch (InterruptedException e) {
                    // If we got interrupted close pipe right away.
                    break;
                }
            }

            pipe.close();

        } catch (Exception e) {
            // Both the source and the pipe are closed on failure, and any secondary close errors
            // are dropped so the first error stays the logged one.
            logger.error(getName() + ": Got exception.",
                         e);
            try {
                sourceStream.close();
            } catch (Exception e1) {
                // Ignore -- we've already hit an exception
            }
            try {
                pipe.close();
            } catch (Exception e1) {
                // Ignore -- we've already hit an exception
            }
        }
        if (logger.isDetailTraceEnabled()) { 
            logger.traceDetail(getName() + " ending.");
        }
    }

    /**
     * Has a side effect: with ttlMs of 60000 and the last progress 61 seconds ago, it aborts the
     * pipe and returns true.
     */
    public boolean isExpired() {
        boolean expired =
            System.currentTimeMillis() - lastSendTime > ttlMs;
        if (expired) {
            logger.warn(getName() + " has been idle for over " + 
                        ttlMs + "(ms).  Aborting pipe.");
            pipe.abort();
        }
        return expired;
    }

    protected String getName() {
        return this.writerName;
    }

    @Override
    protected String getName(Id id,
                             String name) {
        return getName();
    }

    @Override
    protected Logger getLogger() {
        return logger;
    }

}
