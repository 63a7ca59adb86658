package com.fentanix.engine.content;

/**
 * A time to live stream is automatically closed if content is not read either after it is created or after
 * the last read.
 */
interface TimeToLiveStream
{
    String getStreamName();

    void setStreamName(String name);

    boolean isStarted();
    
    long getLastAccess();

    long getBeforeFirstAccessTTLMsecs();

    long getAfterFirstAccessTTLMsecs();

    boolean isExpired();
    
    boolean isOpen();
    
    /**
     * Closes the stream if its limit has passed at curTime (ms); true only when this call closed
     * it.
     */
    boolean expire(long curTime);

    void addListener(TimeToLiveStreamListener listener);

    void removeListener(TimeToLiveStreamListener listener);

    void notifyListeners();
    
    void forceClose();
}
