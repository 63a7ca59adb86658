package com.fentanix.engine.is.ssi;

import java.util.concurrent.Semaphore;

/**
 * A lock of the SSI layer. Unlike a monitor it is not owned by a thread: a handle lock taken
 * while a handle is allocated may be released later by the code that finishes the logon.
 * lock() waits until a permit is free.
 */
public class SSI_BCB
{
    private final Semaphore m_permits;

    /**
     * A lock that one holder at a time may take.
     */
    public SSI_BCB()
    {
        this(1);
    }

    /**
     * @param permits how many holders may hold the lock at once
     */
    public SSI_BCB(int permits)
    {
        m_permits = new Semaphore(permits, true);
    }

    public void lock()
    {
        m_permits.acquireUninterruptibly();
    }

    public void unlock()
    {
        m_permits.release();
    }
}
