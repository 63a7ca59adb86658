package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SyncFailedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * TimeToLiveOutputStream class encapsulates another output stream and provides
 * a time to live for that stream. The stream may be created but never accessed
 * (i.e. none of close, flush or write has been called) for a time before it is
 * automatically closed. Once the stream has been accessed, it must make an
 * access within the specified interval or it is automatically closed.
 */
public class TimeToLiveOutputStream extends OutputStream implements TimeToLiveStream {
	private static Logger logger = Logger.getLogger(TimeToLiveOutputStream.class, SubSystem.ContentStorage);

    // the wrapped stream
    private OutputStream stream;

    // the name of the stream - used for debugging and diagnostics
    private String streamName;

    // if true, the consumer has started to write to the stream
    private boolean started;

    // the time to live after first access
    private long ttlReadMsecs;

    // the time to live if not started
    private long ttlIdleMsecs;

    // if true, a stream operation is in progress
    private volatile boolean inCall;

    // the last time the stream was accessed
    private volatile long lastAccessed;

    // if true, FileDescriptor.sync() will be called when the file output stream is flushed or force-closed.
    private boolean fdSyncEnabled = false;

    // the list of listeners for the time to live expiration 
    private List ttlStreamListeners = Collections.synchronizedList(new ArrayList());

    /**
     * Creates a TimeToLiveOutputStream instance with a given time to live and
     * an underlying OutputStream.
     * @param stream  the underlying OutputStream
     * @param ttlMsecs  the time to live in msecs once the stream has been
     *         accessed
     * @param addToReaper if true, will add to the TTLStreamReaper.
     */
    public TimeToLiveOutputStream(OutputStream stream, long ttlMsecs, String name, boolean addToReaper, boolean fdSyncEnabled)
    {
        this.stream = stream;
    
        this.ttlReadMsecs = ttlMsecs;

        // Unlike the input stream, the idle limit equals the given ttl. Both limits match until
        // setAfterFirstAccessTTLMsecs changes the after-access one.
        this.ttlIdleMsecs = ttlReadMsecs;
        this.streamName = name;
        
        this.lastAccessed = System.currentTimeMillis();
        this.fdSyncEnabled = fdSyncEnabled;
        
        // When addToReaper is false the stream is not registered, yet close() still calls
        // removeStream.
        if (addToReaper)
        {
            TTLStreamReaper.addStream(this);
        }
    }

    public String getStreamName()
    {
        return streamName;
    }

    public void setStreamName(String name)
    {
        this.streamName = name;
    }

    public boolean isStarted()
    {
        return started;
    }
    
    public long getLastAccess()
    {
        return lastAccessed;
    }

    public long getBeforeFirstAccessTTLMsecs()
    {
        return ttlIdleMsecs;
    }

    public long getAfterFirstAccessTTLMsecs()
    {
        return ttlReadMsecs;
    }
    
    public void setAfterFirstAccessTTLMsecs(long ttl)
    {
        this.ttlReadMsecs = ttl;
    }
    
    /**
     * @return the registered OuputStream.
     */
    public OutputStream getInnerStream()
    {
        return this.stream;
    }

    /**
     * @return true if fdSync is enabled.
     */
    public boolean getFdSyncEnabled()
    {
        return this.fdSyncEnabled;
    }
    
    /**
     * Replace the registered OuputStream.  The new stream is used with future access.
     */
    public void replaceInnerStream( OutputStream newStream )
    {
        // The stream can be replaced only before the first write, flush or close; after that this
        // throws E_UNEXPECTED.
        if (this.started)
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
        else
            this.stream = newStream;
    }
    
    public void forceClose()
    {
        try {
            if (null != this.stream) {
                OutputStream closeStream = this.stream;
                // Nulled first, so writes made after this call fail as expired.
                this.stream = null;

                try {
                    // A flush failure is logged and closing continues.
                    closeStream.flush();
                }
                catch (IOException e) {
                    EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
                        ExceptionContext.CONTENT_STRM_FLUSH_FAILED, null);
                    logger.logError(ex);
                }

                // Syncing applies only to a FileOutputStream; other inner streams are just flushed
                // and closed. A SyncFailedException is logged and the close still runs.
                if (true == this.fdSyncEnabled && closeStream instanceof FileOutputStream)
                {
                    if( false == logger.isDetailTraceEnabled() )
                    {
                        //Don't do anything
                    }
                    else
                    {
                    logger.traceDetail("TimetoLiveOutputStream.forceClose(): Closing output stream and running fd.sync() for: "
                            + this.toString());
                    }

                    FileOutputStream fos = (FileOutputStream) closeStream;

                    FileDescriptor fd = fos.getFD();
   
                    try
                    {
                        fd.sync();
                    }
                    catch (SyncFailedException sfe)
                    {
                        logger.error("TimeToLiveOutputStream.forceClose: Could not sync file descriptor for " + this.toString(), sfe);
                    }
                }
                
                closeStream.close();
                closeStream = null;
            }
        }
        catch (Throwable t)
        {
            // Any other failure is logged, never thrown, so forceClose() always returns normally.
            EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
                    ExceptionContext.CONTENT_TTL_STRM_CLOSE_FAILED, new Object[] { this.toString() });
            logger.logError(ex);
        }
    }

    /**
     * Adds a listener for a time to live expiration.
     * @param listener  a TimeToLiveStreamListener
     */
    public void addListener(TimeToLiveStreamListener listener)
    {
        this.ttlStreamListeners.add(listener);
    }

    /**
     * Removes a listener for a time to live expiration.
     * @param listener  a TimeToLiveStreamListener
     */
    public void removeListener(TimeToLiveStreamListener listener)
    {
        this.ttlStreamListeners.remove(listener);
    }

    /**
     * Notifies the listeners for a time to live expiration.
     */
    public void notifyListeners()
    {
        synchronized (this.ttlStreamListeners)
        {
            for (Iterator iter = this.ttlStreamListeners.iterator(); iter.hasNext();)
            {
                TimeToLiveStreamListener listener = (TimeToLiveStreamListener) iter.next();

                listener.ttlStreamExpired(this);
            }
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(512);
        sb.append(this.getClass().getName());
        sb.append("; name=");
        sb.append(this.streamName);
        sb.append("; inner=");
        sb.append(this.stream);

        return sb.toString();
    }
    
    public boolean isExpired()
    {
        if (this.started == false)
        {
            return false;
        }
        else
        {
            return (null == this.stream) ? true : false;
        }
    }
    
    /**
     * Unlike the input stream, calling this resets lastAccessed and so postpones expiry. It does
     * not mark the stream started.
     */
    public synchronized boolean isOpen()
    {
        this.lastAccessed = System.currentTimeMillis();
        return (null == this.stream) ? false : true;
    }
    
    private synchronized void checkIfExpired()
    {
        if (null == this.stream)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_TTL_STREAM_EXPIRED);
        }

        this.inCall = true;
        this.started = true;
    }

    private void callComplete()
    {
        this.lastAccessed = System.currentTimeMillis();

        this.inCall = false;
    }
    
    /**
     * Example: not started, lastAccessed 10000, ttlIdleMsecs 5000. At curTime 15000 the stream is
     * flushed and closed, and this returns true. Unlike forceClose(), it never runs fd.sync().
     */
    public synchronized boolean expire(long curTime)
    {
        // An operation in progress is never cut off.
        if (true == this.inCall)
        {
            return false;
        }
        
        if (this.started == false)
        {
            if ((this.lastAccessed + this.ttlIdleMsecs) > curTime)
            {
                // not expired
                return false;
            }
        }
        else
        {
            if ((this.lastAccessed + this.ttlReadMsecs) > curTime)
            {
                // not expired
                return false;
            }
        } 

        // An already closed stream returns false, so each stream is reported as expired at most
        // once.
        if (null == this.stream)
        {
            return false;
        }
        
        // This makes isExpired() true afterwards, even for a stream that was never written.
        this.started = true;
        try {
            OutputStream closeStream = this.stream;
            this.stream = null;
            
            try {
                closeStream.flush();
            }
            catch (IOException e) {
                EngineRuntimeException ex = new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
                    ExceptionContext.CONTENT_STRM_FLUSH_FAILED, null);
                logger.logError(ex);
            }
            closeStream.close();
            closeStream = null;
        }
        catch (Throwable t)
        {
            EngineRuntimeException ex = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, 
                    ExceptionContext.CONTENT_WR_STRM_CLOSE_FAILED, null);
            logger.logError(ex);
        }       
        return true;
    }
    
    public synchronized void close() throws IOException
    {   
        if( logger.isDetailTraceEnabled() )
            logger.traceDetail("TimeToLiveOutputStream.close(): " + this.toString());

        if (null == this.stream)
        {
            return;
        }
        
        // close() does no explicit flush and no sync; syncing happens only in flush() and
        // forceClose().
        checkIfExpired();
        try {
            OutputStream closeStream = this.stream;
            this.stream = null;
            closeStream.close();
            closeStream = null;

            // remove from list of ttl streams - no longer needed
            TTLStreamReaper.removeStream(this);
        } finally {
            callComplete();
        }
    }

    public void write(int b) throws IOException
    {
        checkIfExpired();
        try {
            this.stream.write(b);
        } finally {
            callComplete();
        }
    }

    public void write(byte[] buffer) throws IOException
    {
        checkIfExpired();
        try {
            this.stream.write(buffer);
        } finally {
            callComplete();
        }
    }

    public void write(byte[] buffer, int off, int len) throws IOException
    {
        checkIfExpired();
        try {
            this.stream.write(buffer, off, len);
        } finally {
            callComplete();
        }
    }

    public synchronized void flush() throws IOException
    {
        // Flushing a closed stream is a silent no-op, while write() throws the expired error.
        if (null == this.stream)
        {
            return;
        }
        checkIfExpired();
        try {
            this.stream.flush();
            // FileDescriptor.sync() pushes system buffers to the device after the Java-level
            // flush. A sync failure is logged, not thrown.
            if (true == this.fdSyncEnabled && this.stream instanceof FileOutputStream)
            {
                if( false == logger.isDetailTraceEnabled() )
                {
                    //Don't do anything                
                } else {
                    logger.traceDetail("TimetoLiveOutputStream.flush(): flushing output stream and running fd.sync() for: "
                            + this.toString());
                }

                FileOutputStream fos = (FileOutputStream) this.stream;

                FileDescriptor fd = fos.getFD();
   
                try
                {
                    fd.sync();
                }
                catch (SyncFailedException sfe)
                {
                    logger.error("TimeToLiveOutputStream.flush: Could not sync file descriptor for " + this.toString(), sfe);
                }
            }
        } finally {
            callComplete();
        }
        
    }
}
