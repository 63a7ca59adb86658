package com.fentanix.engine.content.cache;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Writes buffers to one RandomAccessFile on a background task, one buffer at a time. The buffer is
 * referenced, not copied, so its contents must stay unchanged until the write is done.
 */
final class FileBackgroundWriter extends WorkerBackgroundTask
{
    private static final Logger logger =
        Logger.getLogger(FileBackgroundWriter.class,
            SubSystem.ContentCache);

    /**
     * A byte, so the counter runs 0..127 and then -128..-1, and the task names repeat every 256
     * writers.
     */
    private static volatile byte taskCounter = 0;
    private static boolean startedUp;
    /**
     * Guarded by the class lock and holds the writers still running, for shutdown.
     */
    private static final Set writers = new HashSet();

    private String taskName;
    private RandomAccessFile fileRaf;
    private volatile byte[] data;
    private volatile int offset;
    private volatile int length;
    private volatile boolean completed;

    static synchronized void startup()
    {
        startedUp = true;
    }

    /**
     * Waits outside the class lock because execute's finally block needs that lock to remove
     * itself. Waiting while holding it would block that removal.
     */
    static void shutdown()
    {
        final ArrayList curWriters;
        synchronized (FileBackgroundWriter.class)
        {
            if (!startedUp)
                return;

            // prevent new threads and instruct current threads to stop
            curWriters = new ArrayList();
            FileBackgroundWriter writer;
            for (Iterator it = writers.iterator(); it.hasNext();)
            {
                writer = (FileBackgroundWriter)it.next();
                writer.release();
                curWriters.add(writer);
            }

            writers.clear();

            startedUp = false;
        }

        // wait for the file background writer threads to shut down
        for (Iterator it = curWriters.iterator(); it.hasNext();)
        {
            final FileBackgroundWriter writer = (FileBackgroundWriter)it.next();
            writer.waitForThreadEnded();
        }
    }

    /**
     * Returns null before startup, after shutdown, or when the task could not be run. A writer is
     * registered only after its task starts.
     */
    static synchronized FileBackgroundWriter createWriter(RandomAccessFile fileRaf)
    {
        if (!startedUp)
            return null;

        FileBackgroundWriter writer;
        try
        {
            writer = new FileBackgroundWriter(fileRaf);
            TaskManager.runTask(writer, null, null);
            writers.add(writer);
        }
        catch (final Throwable t)
        {
            logger.error("Problem allocating FileBackgroundWriter background thread.", t);
            return null;
        }

        return writer;
    }

    private FileBackgroundWriter(RandomAccessFile fileRaf)
    {
        this.fileRaf = fileRaf;
        final byte counter;
        synchronized (FileBackgroundWriter.class)
        {
            // The increment is taken under the class lock because ++ on a volatile is not atomic.
            counter = taskCounter++;
        }

        taskName = "FileBackgroundWriter-" + counter;
    }

    /**
     * Holds at most one pending buffer. Returns false if the writer completes before or while
     * waiting for the previous buffer. True means the buffer was handed over.
     */
    synchronized boolean startWriting(final byte newData[], final int newOffset, final int newLength)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("FileBackgroundWriter start writing " + newData.length +
                " bytes at offset " + newOffset + ", length " + newLength);
        }

        if (completed)
        {
            logger.traceDetail("Already complete.");
            return false;
        }

        // if already writing, wait for that data to be written first.
        if (data != null)
        {
            waitWriting();

            if (completed)
            {
                logger.traceDetail("Complete after waiting.");
                return false;
            }
        }

        this.data = newData;
        this.offset = newOffset;
        this.length = newLength;
        // Wakes the background loop waiting for data, as well as any waitWriting callers.
        notifyAll();

        return true;
    }

    // Waiting for writing to complete.
    // It returns false if the stream is already completed.  It does not block in this case.
    // Otherwise it blocks until the previous data has been written or the stream completes.
    /**
     * @return true if the stream is not complete after waiting for writing to be done.
     */
    synchronized boolean waitWriting()
    {
        if (completed)
            return false;

        if (data == null)
        {
            logger.traceDetail("File background writing already done.");
            return (!completed);
        }

        logger.traceDetail("Waiting for file background writing.");
        while (!completed && data != null)
        {
            try
            {
                // An interrupt is logged and the wait resumes.
                wait();
            }
            catch (final InterruptedException e)
            {
                logger.warn("Interrupted waiting for writing to file.", e);
            }
        }

        // can't flush if complete
        return !completed;
    }

    /**
     * True only on the first call. A buffer the writer has not yet started is not written, because
     * the loop returns on the completed check.
     */
    synchronized boolean complete()
    {
        if (completed)
        {
            logger.traceDetail("FileBackgroundWriter already done.");
            return false;
        }

        completed = true;

        notifyAll();

        return true;
    }

    // if this is false, the caller should call waitWriting to make sure we are not writing.
    // Once completed is true, it will never change.
    // This method doesn't require a lock.
    /**
     * @return true if writing has completed or stopped
     */
    boolean isCompleted()
    {
        return completed;
    }

    boolean isWriting()
    {
        return data != null;
    }

    protected String getName(Id objectStoreId, String user)
    {
        return taskName;
    }

    protected Logger getLogger()
    {
        return logger;
    }

    protected void execute(Id objectStoreId, String user)
    {
        try
        {
            backgroundWrite();
        }
        catch (final Throwable t)
        {
            logger.error("Problem writing to file in background.", t);
        }
        finally
        {
            // ensure that anything calling needing to wait knows that the background write is
            // stopping.
            synchronized (this)
            {
                // Set even after a failed write, so that threads in waitWriting or startWriting
                // stop waiting and later calls return false.
                completed = true;
                notifyAll();
            }

            // remove ourself from the set of active writers
            synchronized (FileBackgroundWriter.class)
            {
                writers.remove(this);
            }
        }

        // Make sure we close the call context
        CallState.getCallContext().close();
    }

    private void backgroundWrite()
    {
        while (true)
        {
            synchronized (this)
            {
                if (completed)
                    // do not bother waiting if complete
                    return;

                if (shouldStop())
                {
                    logger.warn("File background writer being asked to shut down before it is finished writing.");
                    return;
                }

                // Rechecked after waking, since notifyAll also comes from complete, and a wait can
                // end with nothing to write.
                if (data == null)
                {
                    logger.traceDetail("FileBackgroundWriter waiting for something to write.");
                    // wait until there is something to write in the background (or we are done)
                    try
                    {
                        wait();
                    }
                    catch (final InterruptedException e)
                    {
                        logger.warn(
                            "Interrupted waiting for data to write to file in background.", e);
                    }

                    if (completed)
                    {
                        logger.traceDetail("FileBackgroundWriter notified and complete.");
                        return;
                    }
                    else if (shouldStop())
                    {
                        logger.warn("File background writer being asked to shut down after waiting for data to write.");
                        return;
                    }
                    else if (data == null)
                    {
                        logger.warn("File background writer was notified with nothing to write.");
                        continue;
                    }
                }
            }

            logger.traceDetail("Writing to file in background.");

            // data is not replaced by startWriting until this write is done
            try
            {
                fileRaf.write(data, offset, length);
            }
            catch (final IOException e)
            {
                // Ends the loop. execute logs the error and marks the writer completed.
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CACHE_INTERNAL_ERROR,
                    null, ExceptionContext.CONTENT_CACHE_BACKGROUND_WRITE, null);
            }

            logger.traceDetail("Done writing to file in background.");

            synchronized (this)
            {
                // Clearing data is the signal that waitWriting and startWriting wait for.
                data = null;
                notifyAll();
            }
        }
    }
}
