package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * TimeToLiveInputStream class encapsulates another input stream and provides a
 * time to live for that stream. The stream may be created but never accessed
 * (i.e. neither read nor available has been called) for a time before it is
 * automatically closed. Once the stream has been accessed, it must make an
 * access within the specified interval or it is automatically closed.
 */
public class TimeToLiveInputStream extends InputStream implements TimeToLiveStream {
	private static Logger logger = Logger.getLogger(TimeToLiveInputStream.class, SubSystem.ContentStorage);

    // the wrapped stream
    private InputStream stream;

    // the name of the stream - used for debugging and diagnostics
    private String streamName;

    // if true, the consumer has started to read from the stream
    private boolean started;

    // the time to live after first read
    private long ttlReadMsecs;

    // the time to live if not started
    private long ttlIdleMsecs;

    // if true, a stream operation is in progress
    private volatile boolean inCall;

    // the last time the stream was accessed
    private volatile long lastAccessed;

    // the list of listeners for the time to live expiration 
    private List ttlStreamListeners = Collections.synchronizedList(new ArrayList());

    /**
     * Creates a TimeToLiveInputStream instance with a given time to live and an
     * underlying InputStream.
     * @param stream  the underlying InputStream
     * @param ttlReadMsecs  the time to live in msecs once the stream has been
     *         accessed
     */
    public TimeToLiveInputStream(InputStream stream, long ttlReadMsecs)
    {
        this.stream = stream;
        
        this.ttlReadMsecs = ttlReadMsecs;

        // The idle limit is the reaper's default, not a parameter; only the after-first-access
        // limit comes from the caller.
        this.ttlIdleMsecs = TTLStreamReaper.getDefaultBeforeFirstAccessTTLMsecs();
        
        // Creation counts as the last access, so the idle limit is measured from construction.
        this.lastAccessed = System.currentTimeMillis();
        
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Creating TimeToLiveInputStream.  Timeout before first access=" 
                + this.ttlIdleMsecs + "(ms).  Timeout after first access=" + this.ttlReadMsecs + "(ms).");
        }
        
        // Registers for timeout checks. close() removes the stream again, but forceClose() and
        // expire() leave it registered.
        TTLStreamReaper.addStream(this);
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

    public InputStream getInnerStream()
    {
        return this.stream;
    }

    public void forceClose()
    {
        try {
            if (null != this.stream) {
                // The field is nulled before closing, so later calls throw the expired error even
                // if close() fails.
                InputStream closeStream = this.stream;
                this.stream = null;

                closeStream.close();
                closeStream = null;
            }
        }
        catch (Throwable t)
        {
            // Close failures are logged, never thrown, so forceClose() always returns normally.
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
        // Iterating a synchronized list needs its lock held. add and remove from other threads
        // wait until every listener has been called.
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
        sb.append("; inner=");
        sb.append(this.stream);

        return sb.toString();
    }
    
    public boolean isExpired()
    {
        // A never-accessed stream reports false even after forceClose(). expire() sets started
        // first, so streams it closed report true.
        if (this.started == false)
        {
            return false;
        }
        else
        {
            return (null == this.stream) ? true : false;
        }
    }
    
    public boolean isOpen()
    {
        return (null == this.stream) ? false : true;
    }
    
    /**
     * Must come before each delegated call and be paired with callComplete() in a finally block.
     * While inCall is set, expire() skips this stream.
     */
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
        // The access time is taken when the call ends, so time spent inside a slow read is not
        // charged against the limit.
        this.lastAccessed = System.currentTimeMillis();

        this.inCall = false;
    }
    
    /**
     * Example: started, lastAccessed 10000, ttlReadMsecs 5000. At curTime 14999 this returns
     * false; at 15000 it closes the stream and returns true.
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

        // This makes isExpired() true afterwards, even for a stream that was never accessed.
        this.started = true;
        try {
            if( logger.isDetailTraceEnabled() )
                logger.traceDetail("TimeToLiveInputStream - Expiring stream: " + this.toString());
            InputStream closeStream = this.stream;
            this.stream = null;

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
    
    public int available() throws IOException
    {
        checkIfExpired();
        try {
            return this.stream.available();
        } finally {
            callComplete();
        }
    }

    public synchronized void close() throws IOException
    {
        if( logger.isDetailTraceEnabled() )
            logger.traceDetail("TimeToLiveInputStream.close(): " + this.toString());

        // Closing twice is a no-op, not an expired error.
        if (null == this.stream)
        {
            return;
        }

        // Closing counts as an access and marks the stream started.
        checkIfExpired();
        try {
            InputStream closeStream = this.stream;
            this.stream = null;
            
            closeStream.close();
            closeStream = null;

            // remove from list of ttl streams - no longer needed
            TTLStreamReaper.removeStream(this);
        } finally {
            callComplete();
        }
    }

    public void mark(int readLimit)
    {
        checkIfExpired();
        try {
            this.stream.mark(readLimit);
        } finally {
            callComplete();
        }
    }

    public boolean markSupported()
    {
        checkIfExpired();
        try {
            return this.stream.markSupported();
        } finally {
            callComplete();
        }
    }

    public int read() throws IOException
    {
        checkIfExpired();
        try {
            return this.stream.read();
        } finally {
            callComplete();
        }
    }

    public int read(byte[] buffer) throws IOException
    {
        checkIfExpired();
        try {
            return this.stream.read(buffer);
        } finally {
            callComplete();
        }
    }

    public int read(byte[] buffer, int off, int len) throws IOException
    {
        checkIfExpired();
        try {
            return this.stream.read(buffer, off, len);
        } finally {
            callComplete();
        }
    }

    public void reset() throws IOException
    {
        checkIfExpired();
        try {
            this.stream.reset();
        } finally {
            callComplete();
        }
    }
    
    public long size()
    {
    	long theSize = -1;
    	// Only a FixedContentInputStream knows its size. Any other inner stream, or a closed one,
    	// gives -1 without counting as an access or throwing.
    	if (this.stream instanceof FixedContentInputStream)
    	{
            checkIfExpired();
            try {
            	theSize = ((FixedContentInputStream)stream).size();
            } finally {
                callComplete();
            }
    	}
    	return theSize;
    }
    
    public boolean sizeSupported()
    {
    	boolean isSizeSupported = false;
    	// Other inner streams, or a closed one, give false without counting as an access.
    	if (this.stream instanceof FixedContentInputStream)
    	{
            checkIfExpired();
            try {
            	isSizeSupported = ((FixedContentInputStream)stream).sizeSupported();
            } finally {
                callComplete();
            }
    	}    	
    	return isSizeSupported;
    }
    
    public long skip(long count) throws IOException
    {
        checkIfExpired();
        try {
            return this.stream.skip(count);
        } finally {
            callComplete();
        }
    }
}
