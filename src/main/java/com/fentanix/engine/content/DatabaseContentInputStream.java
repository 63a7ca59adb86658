/*
 * Reads the stored bytes of one content element from a database table as an InputStream, starting
 * at a given offset. The outer stream only hands its reads, skips and close to an inner task
 * object. On first use, that task either runs the select query on the calling thread or starts a
 * worker thread through TaskManager to run it. In the worker case, the caller suspends any
 * distributed transaction, sets a start flag and waits on the task's monitor. The worker resumes a
 * copy of that transaction, opens the result stream and signals back. The worker then stays alive
 * until the stream is closed and any such transaction has completed, and closing releases the
 * stream, result, statement and any temporary file used when content is copied to disk first.
 */
package com.fentanix.engine.content;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.J2EEUtil;
import com.fentanix.apiimpl.util.J2EEUtilWL;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.context.SuspendedTransaction;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.transaction.Synchronization;

/**
 * Each instance serves one element, with its identifiers fixed at construction. Content can only
 * be read after the inner task has been initialized, either explicitly through init() or lazily by
 * the first read or skip.
 */
public class DatabaseContentInputStream extends java.io.InputStream
{
    private static final Logger logger = Logger.getLogger(DatabaseContentInputStream.class,
            SubSystem.ContentStorage);
    /**
     * Marks the caller's buffer size as unknown. Being -1, it can never pass the chunkSize >=
     * totalSize test in the task's init, so read() and skip() never take the single-buffer
     * shortcut.
     */
    private static final int UNKNOWN_CHUNK_SIZE = -1;

    private DatabaseContentArea dca;

    private Id objectId;

    private String elementIdent;

    /**
     * Upper-cased copy used only for log messages, error arguments and the task name; the raw
     * elementIdent is the value bound into the SQL.
     */
    private String elementIdentUpperCase;

    /**
     * Bytes to discard before the first read; zero or a negative value means reading starts at the
     * first byte.
     */
    private long initialOffset;
    /**
     * Consulted only in the task's init. When it is positive and no larger than the first read's
     * array length, the whole element fits in one buffer and the query runs inline.
     */
    private long totalSize;

    /**
     * Created once in the constructor and set to null by close, so a second close does nothing.
     */
    private DatabaseReaderTask contentInput;

    // if this is true, it indicates that we should not create a separate thread for reading content
    private boolean canOptimizeContentOperations = false;

    /**
     * When true, the query targets the upload table and also matches uploadOffset; the -1 default
     * is not bound because the flag is false then.
     */
    private boolean isUploadStream = false;
    private long uploadOffset = -1;


    /**
     * Builds the reader task immediately, which captures the current call's security context.
     * elementId must be non-null because it is upper-cased here.
     */
    protected DatabaseContentInputStream(DatabaseContentArea dcaVal, Id objectId,
            String elementId, long initialOffset, long totalSize)
    {
        super();
        dca = dcaVal;
        this.objectId = objectId;
        this.elementIdent = elementId;
        this.initialOffset = initialOffset;
        this.totalSize = totalSize;
        this.elementIdentUpperCase = elementId.toUpperCase();
        this.contentInput = new DatabaseReaderTask(this);
    }

    /**
     * Variant for reading one stored upload piece, identified by element id plus an offset bound
     * as a second query parameter.
     */
    protected DatabaseContentInputStream(DatabaseContentArea dcaVal, Id objectId,
            String elementId, long initialOffset, long totalSize, boolean isUploadStream, long uploadOffset)
    {
        this(dcaVal, objectId, elementId, initialOffset, totalSize);
        this.isUploadStream = isUploadStream;
        this.uploadOffset = uploadOffset;
    }

    /**
     * Initializes with an unknown chunk size, so the single-buffer shortcut is not used. Once
     * initialization succeeds, later reads skip it.
     */
    public void init() throws IOException
    {
        contentInput.init(UNKNOWN_CHUNK_SIZE);
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(256);
        sb.append(this.getClass().getName());
        sb.append("; saId="); //$NON-NLS-1$
        sb.append(dca.getStorageAreaId());

        sb.append("; elementId="); //$NON-NLS-1$
        sb.append(this.elementIdentUpperCase);

        return (sb.toString());
    }

    /**
     * Skips over and discards n bytes of data from the input stream.
     * 
     * @param n the number of bytes to be skipped.
     * @exception IOException
     */
    @Override
    public long skip(long n) throws IOException
    {
        // The task initializes lazily and may split the skip into chunk-sized pieces.
        return contentInput.skip(n);
    }

    /**
     * The available method is not supported here -- DB semantics do not host this kind of resource availability
     * information.
     */
    @Override
    public int available() throws IOException
    {
        // DB semantics -- don't estimate avail. bytes
        return (0);
    }

    /**
     * Returns -1 only when nothing was read before end of content. In chunked mode it may return
     * fewer than len bytes, or 0 if the stream is closed meanwhile.
     */
    @Override
    public int read(byte buf[], int offset, int len) throws IOException
    {
        return contentInput.read(buf, offset, len);
    }

    @Override
    public int read(byte[] b) throws IOException
    {
        // Goes through the offset-based task read, so both array forms share one code path.
        return contentInput.read(b, 0, b.length);
    }

    @Override
    public int read() throws IOException
    {
        return contentInput.read();
    }

    @Override
    public void close() throws IOException
    {
        // contentInput is cleared after closing, which turns repeated close calls into no-ops.
        if (contentInput != null)
        {
            contentInput.close();
            contentInput = null;
            super.close();
        }
    }

    /**
     * Owns the database statement, result and content stream for the parent and coordinates with
     * an optional worker thread. init, close and the worker's waits all synchronize on this
     * object, while the distributed-transaction fields are also guarded by distributedTxLock.
     */
    class DatabaseReaderTask extends WorkerBackgroundTask
    {
        /**
         * Used only as an argument of the init-failure exception.
         */
        private DatabaseContentInputStream parentStream = null;

        /**
         * The stream actually read from: the database binary stream, an empty in-memory stream
         * when the result gives null, or a temporary file copy.
         */
        private InputStream contentInputStream = null;

        /**
         * Transaction suspended by the caller in init and resumed by the worker on a copy.
         * distributedTxCompleted starts true and is set false only while a registered listener
         * waits for that transaction to end.
         */
        private SuspendedTransaction distributedTx = null;
        private TransactionListener distributedTxListener = null;
        private boolean distributedTxCompleted = true;

        /**
         * Failure captured from the worker's query so the waiting caller can report it.
         * streamInitStarted is the caller's signal that the worker may begin, and
         * streamInitialized is set once the stream is ready or the worker has given up.
         */
        private Throwable streamInitException = null;
        private boolean streamInitStarted = false;
        private boolean streamInitialized = false;

        /**
         * isClosed stops reads, waits and the worker's loops. streamToFile makes the query copy
         * content to tempFileName first, which close later deletes.
         */
        private boolean isClosed = false;
        private boolean streamToFile = false;
        private String tempFileName = null; // file to use for double
        // buffering

        private DBStatement dbstmt = null;
        /**
         * Held until closeDB so that statement, result and stream are released together.
         */
        private DBResult dbresult = null;

        /**
         * Separate lock for distributedTx and its listener, so the worker can resume or suspend
         * its copy without taking the task monitor.
         */
        private Object distributedTxLock = new Object();

        /**
         * Chunked mode splits each read or skip into pieces of dbChunkSize bytes. It is decided in
         * initContentInputStream, so its value before the query has no effect.
         */
        private boolean useDBChunks = false;

        /**
         * Chunk size in bytes, replaced by Content.DbStreamChunkSize only when chunked mode is on.
         */
        private int dbChunkSize = 256;

        // amount of time to wait between checks while waiting for close
        private int streamTTLSeconds = ConfigValueLookup.getValueAsInt(
                "Content.StreamTTLSeconds", 30) * 1000;

        // amount of time the stream can be idle before we cancel it.
        private int streamTTLIdleSeconds = ConfigValueLookup.getValueAsInt(
                "Content.StreamIdleTTLSeconds", 60) * 1000;

        /** create DatabaseReaderTask 
         * @param dbstream parent stream
         */
        DatabaseReaderTask(DatabaseContentInputStream dbstream)
        {
            // Captures the constructing call's security context at construction time, before any
            // worker thread exists.
            parentStream = dbstream;
            setSecurityContext(CallState.getCallContext().getSecurityContext());
            setBackgroundTaskStartedOnBehalfOfServer(false);
        }

        @Override
        protected String getName(Id controlId, String uniquifier)
        {
            return "DatabaseReaderTask_" + uniquifier.toUpperCase();
        }

        /** Run the task
         */
        @Override
        protected void execute(Id controlId, String uniquifier)
        {
            // Phase one sleeps until the caller in init has suspended any distributed transaction
            // and set streamInitStarted, or the stream is closed. Each wait is bounded by
            // streamTTLIdleSeconds and the condition is rechecked. An interrupt leaves the loop
            // early because the try surrounds it.
            try
            {
                while (false == streamInitStarted && false == isClosed)
                {
                    synchronized (this)
                    {
                        wait(streamTTLIdleSeconds);
                    }
                }
            }
            catch (InterruptedException x)
            {
                logger.warn("DatabaseReaderTask: interrupted while waiting for first read", x);
            }

            // Runs the query only if no stream is open and the task is not closed. Any failure is
            // parked in streamInitException instead of ending the thread, so the caller can report
            // it.
            if (null == contentInputStream && false == isClosed)
            {
                try
                {
                    initContentInputStreamInBackgroundTask();
                }
                catch (Throwable t)
                {
                    streamInitException = t;
                }
            }

            logger.traceDetail("DatabaseReaderTask: Notifying read to continue");
            // Set even after a failure, so the caller's wait loop in init stops at once and then
            // inspects contentInputStream and streamInitException.
            streamInitialized = true;
            synchronized (this)
            {
                notifyAll();
            }

            logger.traceDetail("DatabaseReaderTask: Waiting for close");
            // Phase two keeps the thread alive until the stream is closed. When a distributed
            // transaction was suspended, it also waits until the listener reports completion.
            // Interrupts are logged and the wait resumes.
            while (false == isClosed || false == distributedTxCompleted)
            {
                try
                {
                    synchronized (this)
                    {
                        wait(streamTTLSeconds);
                    }
                }
                catch (InterruptedException x)
                {
                    logger.warn("DatabaseReaderTask: interrupted while waiting for close", x);
                }
            }
            // Normally close has already cleared the stream. This closes it otherwise, rechecking
            // under the monitor because close may run at the same time.
            if (null != contentInputStream)
            {
                logger
                        .traceDetail("DatabaseReaderTask: Database stream should have already been closed.  Closing it now.");
                try
                {
                    synchronized (this)
                    {
                        if (null != contentInputStream)
                        {
                            contentInputStream.close();
                        }
                        contentInputStream = null;
                    }
                }
                catch (IOException e)
                {
                    // A close failure here is only logged, since no caller waits for this thread's
                    // result.
                    EngineRuntimeException ex = new EngineRuntimeException(e,
                            ExceptionCode.E_UNEXPECTED_EXCEPTION, null,
                            ExceptionContext.CONTENT_ERROR_CLOSING_DB_CONTENT_STREAM, null);
                    logger.logError(ex);
                }
            }
            logger.traceDetail("DatabaseReaderTask: thread ending.");
        }

        /**
         * Worker-side wrapper around initContentInputStream. It resumes a copy of the caller's
         * suspended transaction so the query runs inside it, and suspends that copy again in
         * finally whether or not the query succeeded.
         */
        private void initContentInputStreamInBackgroundTask()
        {
            logger.traceEnter();
            SuspendedTransaction tx = null;
            Throwable previousException = null;
            try
            {
                synchronized (distributedTxLock)
                {
                    if (null != distributedTx)
                    {
                        // Builds a SuspendedTransaction for this thread's call context from the
                        // caller's distributedTx and resumes it before the query runs.
                        tx = new SuspendedTransaction(CallState.getCallContext(), distributedTx);
                        logger
                                .traceDetail("DatabaseReaderTask.initContentInputStream: Resuming copy of distributedTx.");
                        tx.resumeTransaction();
                    }
                }
                initContentInputStream();
            }
            catch (Throwable t)
            {
                previousException = t;
                EngineRuntimeException ert1 = null;
                if (t instanceof EngineRuntimeException)
                {
                    ert1 = (EngineRuntimeException) t;
                }
                else
                {
                    ert1 = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
                logger.logError(ert1);
                // Releases any statement, result, stream or temp file opened before the failure.
                // close also sets isClosed and wakes waiters, and its own errors are discarded so
                // the original one is thrown.
                try
                {
                    // close whatever we have open
                    close();
                }
                catch (Exception ignore)
                {
                    // ignore
                }
                throw ert1;
            }
            finally
            {
                // tx is non-null only when this thread resumed a transaction. distributedTx is
                // rechecked because the caller's init clears it before resuming its own
                // transaction.
                synchronized (distributedTxLock)
                {
                    if (null != distributedTx && null != tx)
                    {
                        logger
                                .traceDetail("DatabaseReaderTask.initContentInputStream: Suspending copy of distributedTx.");
                        try
                        {
                            tx.suspendTransaction();
                        }
                        catch (Throwable t2)
                        {
                            EngineRuntimeException ert = null;
                            if (false == t2 instanceof EngineRuntimeException)
                            {
                                ert = new EngineRuntimeException(t2,
                                        ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                            }
                            else
                            {
                                ert = (EngineRuntimeException) t2;
                            }
                            // A suspend failure is thrown only when the query succeeded; otherwise
                            // it is logged and the query's exception propagates from the catch
                            // block.
                            if (null == previousException)
                            {
                                throw ert;
                            }
                            logger.logError(ert);
                        }
                    }
                }
                logger.traceExit();
            }
        }

        /**
         * Opens the content stream on whichever thread calls it and leaves it positioned at
         * initialOffset. Any failure becomes an EngineRuntimeException, and resources are not
         * released here; its callers do that through close.
         */
        private void initContentInputStream()
        {
            logger.traceEnter();
            try
            {
                DBContext dbContext = dca.getDBContext(false);

                // Chunked reads default to on for MSSQL and off elsewhere, and
                // Content.DbStreamChunksEnabled overrides that default for every database type.
                if (DatabaseType.MSSQL == dbContext.getDBType())
                {
                    useDBChunks = true;
                }
                useDBChunks = ConfigValueLookup.getValueAsBoolean(
                        "Content.DbStreamChunksEnabled", useDBChunks);
                if (useDBChunks)
                {
                    dbChunkSize = ConfigValueLookup.getValueAsInt(
                            "Content.DbStreamChunkSize", dbChunkSize);
                }
                streamTTLSeconds = ConfigValueLookup.getValueAsInt(
                        "Content.StreamTTLSeconds", streamTTLSeconds);

                dbstmt = new DBStatement(dbContext);

                // Upload pieces are matched by element id and offset in the upload table, stored
                // content only by element id in the main table.
                if (DatabaseContentInputStream.this.isUploadStream)
                {
                    dbstmt.addSQL("select content from "
                            + dbstmt.getQualifiedDBObjectName(dca.getUploadTableName())
                            + " where element_id = ? AND offset = ?");
                    dbstmt.addInBinding(elementIdent); //add the elementID

                    dbstmt.addInBinding(Integer.valueOf((int) uploadOffset));//add the offset
                }
                else
                {
                    dbstmt.addSQL("select content from "
                            + dbstmt.getQualifiedDBObjectName(dca.getTableName())
                            + " where element_id = ?");

                    dbstmt.addInBinding(elementIdent); //just set the elementID!
                }

                // Declares the single selected column as a stream-typed output.
                dbstmt.addOutBinding(DBStatementBase.DATATYPE_STREAM);

                dbresult = dbstmt.execute();
                // No row means the element does not exist; only the first row is used.
                if (!dbresult.nextRow())
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_DCA_CONTENT_ELEMENT_NOT_FOUND, elementIdentUpperCase);
                }

                contentInputStream = dbresult.getBinaryStream(0);

                logger.traceDetail("DatabaseReaderTask.initContentInputStream: Got contentInputStream for element_id=" + elementIdentUpperCase); //$NON-NLS-1$

                // A null stream from the result is treated as empty content, so the first read
                // reports end of stream.
                if (null == contentInputStream)
                {
                    logger.traceDetail("DatabaseReaderTask.initContentInputStream: Empty content for element_id=" + elementIdentUpperCase); //$NON-NLS-1$
                    contentInputStream = new ByteArrayInputStream(ContentOperations.EMPTY_BUFFER);
                }
                else if (streamToFile)
                {
                    // Copies all content into a newly named temporary chunk file and then releases
                    // the database resources, so later reads touch only the file. close deletes it
                    // through tempFileName.
                    tempFileName = dca.getInboundChunkPathAndFile(objectId, Id.createId(), 0L, 0);
                    dca.streamToFile(tempFileName, contentInputStream);
                    closeDB();
                    contentInputStream = new FileInputStream(tempFileName);
                }

                // We cannot set up cursor for reading content from DB.
                // Instead, we skip over bytes here after stream is set up.
                if (0 < initialOffset)
                {
                    try
                    {
                        // Example: initialOffset 1000 with skips returning 600 then 400 finishes
                        // after two attempts. Five consecutive calls that skip nothing end the
                        // loop, and the mismatch check below then throws CONTENT_CA_SKIP_FAILED
                        // with the requested and reached offsets.
                        long totalSkipped = 0;
                        long amtToSkip = initialOffset;
                        int noProgressSkipAttempts = 0;
                        int skipAttempts = 0;
                        // We need to retry if InputStream#skip returns fewer than
                        // the number of bytes requested.

                        while (totalSkipped != initialOffset && noProgressSkipAttempts < 5)
                        {
                            skipAttempts++;
                            long skipped = contentInputStream.skip(amtToSkip);
                            if (skipped > 0)
                            {
                                totalSkipped += skipped;
                                amtToSkip -= skipped;
                                noProgressSkipAttempts = 0;
                            }
                            else
                            {
                                // Only consecutive failures count; any progress resets the
                                // counter.
                                ++noProgressSkipAttempts;

                                if (logger.isDetailTraceEnabled())
                                {
                                    logger
                                            .traceDetail("DatabaseReaderTask.initContentInputStream: noProgressSkipAttempts=" //$NON-NLS-1$
                                                    + noProgressSkipAttempts
                                                    + " attempts; currentSkipped=" //$NON-NLS-1$
                                                    + totalSkipped + "; remainingSkip=" //$NON-NLS-1$
                                                    + amtToSkip);
                                }

                            }
                        }

                        if (totalSkipped != initialOffset)
                        {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CONTENT_CA_SKIP_FAILED, new Object[] {
                                            Long.valueOf(initialOffset), Long.valueOf(totalSkipped) });
                        }

                        logger
                                .traceDetail("DatabaseReaderTask.initContentInputStream: skip succeeded after " //$NON-NLS-1$
                                        + skipAttempts + " attempts."); //$NON-NLS-1$

                    }
                    catch (IOException e)
                    {
                        // An I/O error while skipping reports the reached offset as unknown.
                        throw new EngineRuntimeException(e,
                                ExceptionCode.CONTENT_CA_SKIP_FAILED, new Object[] {
                                        Long.valueOf(initialOffset), "unknown" }); //$NON-NLS-1$
                    }
                }
            }
            catch (Throwable t)
            {
                // Non-engine failures are wrapped so callers handle one exception type; engine
                // exceptions pass through unchanged.
                EngineRuntimeException ert1 = null;
                if (t instanceof EngineRuntimeException)
                {
                    ert1 = (EngineRuntimeException) t;
                }
                else
                {
                    ert1 = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
                throw ert1;
            }
            logger.traceExit();
        }

        @Override
        protected Logger getLogger()
        {
            return logger;
        }

        /**
         * In chunked mode, one request becomes len / dbChunkSize reads of dbChunkSize bytes plus
         * one read for the remainder, each placed after the bytes already read.
         */
        int read(byte[] buf, int offset, int len) throws IOException
        {
            if (false == streamInitialized)
            {
                // Lazy init is given the whole array length rather than len, so the single-buffer
                // shortcut compares buf.length with totalSize.
                init(buf.length);
            }
            if (useDBChunks)
            {
                int curOffset = offset;
                // Example: len 1000 with dbChunkSize 256 gives three chunk reads. If each returns
                // 256, the final read asks for 232 more. Short reads just leave a larger
                // remainder, so the bytes written never go past offset + len.
                int numChunks = len / dbChunkSize;
                int totalRead = 0;
                int i = 0;
                boolean done = false;
                for (i = 0; i < numChunks && false == isClosed; ++i)
                {
                    // Stops at end of stream; a close from another thread also ends the loop
                    // between chunks.
                    int numRead = contentInputStream.read(buf, curOffset, dbChunkSize);
                    if (numRead == -1)
                    {
                        done = true;
                        break;
                    }
                    curOffset += numRead;
                    totalRead += numRead;
                }
                if (false == done && false == isClosed)
                {
                    int remaining = len - totalRead;
                    int numRead = contentInputStream.read(buf, curOffset, remaining);
                    if (numRead == -1)
                    {
                        done = true;
                    }
                    else
                    {
                        totalRead += numRead;
                    }
                }
                // At end of stream, bytes already read are returned first and -1 only when nothing
                // was read. A close during the loop returns whatever was read, possibly 0.
                if (done)
                {
                    if (totalRead > 0)
                    {
                        return totalRead;
                    }
                    return -1;
                }
                else
                {
                    return totalRead;
                }
            }
            else
            {
                // Unchunked mode passes the request straight through, so one call may return fewer
                // than len bytes.
                return contentInputStream.read(buf, offset, len);
            }
        }

        int read(byte[] b) throws IOException
        {
            if (false == streamInitialized)
            {
                init(b.length);
            }
            if (useDBChunks)
            {
                return read(b, 0, b.length);
            }
            else
            {
                return contentInputStream.read(b);
            }
        }

        /**
         * Single-byte read, never chunked. init gets the unknown size, so the single-buffer
         * shortcut is not taken.
         */
        int read() throws IOException
        {
            if (false == streamInitialized)
            {
                init(UNKNOWN_CHUNK_SIZE);
            }
            return contentInputStream.read();
        }

        /**
         * Skips over and discards n bytes of data from the input stream.
         * 
         * @param n the number of bytes to be skipped.
         * @exception IOException
         */
        long skip(long n) throws IOException
        {
            if (false == streamInitialized)
            {
                init(UNKNOWN_CHUNK_SIZE);
            }
            if (useDBChunks)
            {
                // Same chunk pattern as read: for n 600 and dbChunkSize 256, it makes two 256-byte
                // skips and then one skip of 600 minus what those skipped.
                long numChunks = n / dbChunkSize;
                long totalSkipped = 0;
                long i = 0;
                boolean done = false;
                for (i = 0; i < numChunks && false == isClosed; ++i)
                {
                    long numSkipped = contentInputStream.skip(dbChunkSize);
                    if (numSkipped == -1)
                    {
                        done = true;
                        break;
                    }
                    totalSkipped += numSkipped;
                }
                if (false == done && false == isClosed)
                {
                    long remaining = n - totalSkipped;
                    long numSkipped = contentInputStream.skip(remaining);
                    if (numSkipped == -1)
                    {
                        done = true;
                    }
                    else
                    {
                        totalSkipped += numSkipped;
                    }
                }
                // When a -1 result ends the chunks, the bytes skipped so far are returned, and -1
                // only if nothing was skipped.
                if (done)
                {
                    if (totalSkipped > 0)
                    {
                        return totalSkipped;
                    }
                    return -1;
                }
                else
                {
                    return totalSkipped;
                }
            }
            else
            {
                // Unchunked mode relies on the content stream's skip, which may skip fewer than n
                // bytes.
                return contentInputStream.skip(n);
            }
        }

        /**
         * Decides under the task monitor whether the query runs inline or on a worker thread. It
         * returns with the content stream open or throws.
         */
        synchronized void init(int chunkSize) throws IOException
        {
            if (streamInitialized)
            {
                return;
            }
            boolean isLog = logger.isDetailTraceEnabled();

            // The call context may already allow inline operation; otherwise the cases below
            // decide.
            canOptimizeContentOperations = CallState.getCallContext()
                    .getCanOptimizeContentOperations();
            if (false == canOptimizeContentOperations)
            {
                // Example: totalSize 1000 and a 4096-byte first buffer means one read can take all
                // content, so the query runs inline. A totalSize of 0 or an unknown size never
                // qualifies.
                if (chunkSize > UNKNOWN_CHUNK_SIZE && chunkSize >= totalSize && totalSize > 0)
                {
                    // we know the chunk size, and it is >= the totalSize
                    canOptimizeContentOperations = true;
                }
                else
                {
                    // With Content.DbStreamToFile set, content is copied to a temporary file on
                    // this thread instead of using a worker.
                    boolean shouldStreamToFile = ConfigValueLookup.getValueAsBoolean(
                            "Content.DbStreamToFile", false);
                    if (false == shouldStreamToFile)
                    {
                        // A worker is used unless all three hold: the call is in a distributed
                        // transaction, J2EEUtil is the J2EEUtilWL implementation, and the database
                        // is DB2. In that combination, content is copied to a temporary file
                        // inline instead.
                        if (false == CallState.getCallContext().isInDistributedTransaction()
                                || false == J2EEUtil.getInstance() instanceof J2EEUtilWL
                                || DatabaseType.DB2 != dca.getDatabaseType())
                        {
                            // read the stream in a background task
                            TaskManager.runTask(contentInput, null, elementIdentUpperCase);
                        }
                        else
                        {
                            streamToFile = true;
                            canOptimizeContentOperations = true; // we've written to file, we will
                            // not have to create/suspend a tx
                        }
                    }
                    else
                    {
                        streamToFile = true;
                        canOptimizeContentOperations = true; // we've written to file, we will not
                        // have to create/suspend a tx
                    }
                }
            }

            // Inline path: the query runs on the calling thread inside whatever transaction it
            // has, with no suspension.
            if (canOptimizeContentOperations)
            {
                logger
                        .traceDetail("DatabaseContentInputStream initialized inline for content operation that can be optimized."); //$NON-NLS-1$
                try
                {
                    initContentInputStream();
                    streamInitialized = true;
                    return;
                }
                catch (Exception e)
                {
                    // Closing releases anything opened before the failure and marks the task
                    // closed; close errors are dropped so the original failure is thrown.
                    try
                    {
                        close();
                    }
                    catch (Exception ignore)
                    {
                        // do nothing
                    }
                    if (e instanceof EngineRuntimeException)
                    {
                        throw (EngineRuntimeException) e;
                    }
                    throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
            }
            else
            {
                logger
                        .traceDetail("DatabaseContentInputStream initialization requires non-optimized operation."); //$NON-NLS-1$
            }

            // Worker path: from here the caller coordinates with the task handed to runTask above.
            EngineRuntimeException ert = null;

            try
            {
                // The transaction is suspended before streamInitStarted is set below, and the
                // worker waits for that flag before it resumes distributedTx and queries.
                if (CallState.getCallContext().isInDistributedTransaction())
                {
                    synchronized (distributedTxLock)
                    {
                        // The listener is registered and distributedTxCompleted cleared before
                        // suspension, so the worker stays alive until the transaction ends even
                        // after the stream is closed.
                        distributedTxListener = new TransactionListener();
                        CallState.getCallContext().registerTransactionListener(distributedTxListener);
                        distributedTxCompleted = false;
                        logger
                                .traceDetail("DatabaseReaderTask.init: Suspending distributedTx"); //$NON-NLS-1$
                        distributedTx = CallState.getCallContext().suspendTransaction();
                    }
                }

                // Example with defaults: the first wait lasts 10 ms and each later one up to 2500
                // ms, so 40 attempts allow about 10 + 39 × 2500 = 97,510 ms. A notify from the
                // worker or from close ends a wait early, and the loop stops once
                // streamInitialized or isClosed is seen.
                int attempt = 0;
                try
                {
                    long waitTime = ConfigValueLookup.getValueAsLong(
                            "Content.DbStreamInitWaitMilliSec", 2500L);

                    long retries = ConfigValueLookup.getValueAsLong(
                            "Content.DbStreamInitRetries", 40L);

                    while (false == streamInitialized && attempt++ < retries && false == isClosed)
                    {
                        if (isLog)
                        {
                            logger
                                    .traceDetail("DatabaseReaderTask waiting for db stream init to complete for " //$NON-NLS-1$
                                            + elementIdentUpperCase + ". attempt=" + attempt); //$NON-NLS-1$
                        }
                        // wait releases the task monitor, which lets the worker enter its
                        // synchronized blocks, see this flag and later notify back.
                        streamInitStarted = true;
                        notifyAll();
                        if (1 == attempt)
                        // wait only 10 millisec on first attempt to
                        // improve responsiveness
                        {
                            wait(10);
                        }
                        else
                        {
                            wait(waitTime);
                        }
                    }
                    if (isLog)
                    {
                        logger.traceDetail("DatabaseReaderTask db stream init completed for " //$NON-NLS-1$
                                + elementIdentUpperCase + " after " + attempt + " attempts."); //$NON-NLS-1$
                    }
                }
                catch (InterruptedException x)
                {
                    logger
                            .warn("DatabaseReaderTask interrupted for " //$NON-NLS-1$
                                    + elementIdentUpperCase
                                    + " while waiting for content stream from database to be initialized"); //$NON-NLS-1$
                }

                // Success means the worker produced a stream without error. A missing stream after
                // the loop covers timeouts, interrupts and closes, all reported as
                // CONTENT_STREAM_INIT_FAILED with the attempt count.
                if (!(null != contentInputStream && null == streamInitException))
                {
                    if (null != streamInitException)
                    {
                        Throwable newThrowable = EngineRuntimeException.mergeStackTraces(
                                new Throwable(), streamInitException);
                        ert = new EngineRuntimeException(newThrowable,
                                ExceptionCode.CONTENT_STREAM_INIT_FAILED,
                                new Object[] { parentStream },
                                ExceptionContext.CONTENT_ERROR_INITIALIZING_DBINPUTSTREAM,
                                new Object[] { elementIdentUpperCase, Integer.valueOf(attempt) });
                        throw ert;
                    }

                    ert = new EngineRuntimeException(ExceptionCode.CONTENT_STREAM_INIT_FAILED,
                            new Object[] { parentStream },
                            ExceptionContext.CONTENT_ERROR_INITIALIZING_DBINPUTSTREAM,
                            new Object[] { elementIdentUpperCase, Integer.valueOf(attempt) });
                    throw ert;
                }
            }
            finally
            {
                // Runs on success and failure alike: the caller's transaction is resumed on this
                // thread, and distributedTx is cleared before resuming.
                synchronized (distributedTxLock)
                {
                    if (null != distributedTx)
                    {
                        if (isLog)
                        {
                            logger
                                    .traceDetail("DatabaseReaderTask.init: Resuming distributedTx for " //$NON-NLS-1$
                                            + elementIdentUpperCase
                                            + ". BEFORE resume status=" //$NON-NLS-1$
                                            + CallState.getCallContext().getTransactionStatus());
                        }
                        distributedTx = null;
                        try
                        {
                            CallState.getCallContext().resumeTransaction();
                            if (isLog)
                            {
                                logger
                                        .traceDetail("DatabaseReaderTask.init: Resuming distributedTx for " //$NON-NLS-1$
                                                + elementIdentUpperCase
                                                + ". AFTER resume status=" //$NON-NLS-1$
                                                + CallState.getCallContext().getTransactionStatus());
                            }
                        }
                        catch (Throwable t)
                        {
                            EngineRuntimeException ert2 = new EngineRuntimeException(t,
                                    ExceptionCode.E_UNEXPECTED_EXCEPTION,
                                    null,
                                    ExceptionContext.CONTENT_ERROR_RESUMING_TX_IN_DBREADER,
                                    null);
                            logger.logError(ert2);
                            // Marks the transaction completed here so the worker's close-wait loop
                            // no longer depends on the listener. This error is thrown only when no
                            // init failure is already propagating.
                            distributedTxCompleted = true;
                            if (null == ert)
                            {
                                throw ert2;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Can be called repeatedly: closeDB skips resources that are already null, and
         * tempFileName is cleared.
         */
        synchronized void close() throws IOException
        {
            logger.traceDetail("DatabaseReaderTask.close(): closing " + elementIdentUpperCase); //$NON-NLS-1$
            try
            {
                // closeDB errors propagate, but the finally block still deletes the temp file,
                // sets isClosed and wakes every waiter.
                closeDB();
            }
            finally
            {
                if (tempFileName != null)
                {
                    try
                    {
                        // A failed delete is only logged, so closing still completes.
                        FileDelete.deleteFile(tempFileName, dca.getDeleteMethod());
                    }
                    catch (Exception e1)
                    {
                        logger
                                .warn(
                                        "Unable to delete database content retrieve temporary file.  This will be deleted later during abandoned file cleanup.", //$NON-NLS-1$
                                        e1);
                    }
                }
                tempFileName = null;
                // Setting isClosed and notifying ends the worker's waits and the caller's init
                // loop, and stops any chunk loop between pieces.
                isClosed = true;
                notifyAll();
            }
        }

        /**
         * Closes stream, result and statement in that order, continuing past failures and nulling
         * each reference. The first failure is thrown after all three have been tried. Also called
         * right after content is copied to a file, where only database resources are released.
         */
        void closeDB() throws IOException
        {
            logger.traceDetail("DatabaseReaderTask.closeDB(): closing " + elementIdentUpperCase); //$NON-NLS-1$
            EngineRuntimeException ert = null;
            if (contentInputStream != null)
            {
                try
                {
                    contentInputStream.close();
                }
                catch (Exception e)
                {
                    logger.warn(
                            "DatabaseReaderTask.close(): Error closing database input stream.", e); //$NON-NLS-1$
                    ert = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CLOSE_FAILED,
                            null);
                }
            }
            contentInputStream = null;
            if (dbresult != null)
            {
                try
                {
                    dbresult.close();
                }
                catch (Exception e)
                {
                    if (ert == null)
                    {
                        ert = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CLOSE_FAILED,
                                null);
                    }
                    logger.warn("DatabaseReaderTask.close(): Error closing database result.", e); //$NON-NLS-1$
                }
            }
            dbresult = null;
            if (dbstmt != null)
            {
                try
                {
                    dbstmt.close();
                }
                catch (Exception e)
                {
                    if (ert == null)
                    {
                        ert = new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_CLOSE_FAILED,
                                null);
                    }
                    logger.warn(
                            "DatabaseReaderTask.close(): Error closing database statement.", e); //$NON-NLS-1$
                }
            }
            dbstmt = null;
            if (ert != null)
            {
                throw ert;
            }
        }

        /**
         * Registered with the caller's distributed transaction in init; its only effect is to
         * report completion to the worker's close-wait loop.
         */
        private class TransactionListener implements Synchronization
        {
            /**
             * Nothing needs doing before completion.
             */
            public void beforeCompletion()
            {
            }

            public void afterCompletion(int status)
            {
                boolean islog = logger.isDetailTraceEnabled();
                if (islog)
                {
                    String statusStr = ServerCallContext.transactionStatusToString(status);
                    if (null == statusStr)
                    {
                        statusStr = String.valueOf(status);
                    }
                    logger
                            .traceDetail("DatabaseReaderTask.TransactionListener: Distributed transaction completed for " //$NON-NLS-1$
                                    + elementIdentUpperCase + " with status=" + statusStr); //$NON-NLS-1$
                }
                // Any completion status counts, since the worker only waits for the transaction to
                // end.
                DatabaseReaderTask.this.distributedTxCompleted = true;
            }
        }
    }

}
