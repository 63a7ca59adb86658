package com.fentanix.engine.content;

/**
 * A listener of time to live expiration events.
 */
interface TimeToLiveStreamListener
{
    /**
     * Called while the stream's listener list is locked.
     */
    void ttlStreamExpired(final TimeToLiveStream stream);
}
