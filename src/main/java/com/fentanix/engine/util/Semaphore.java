/*
 * Counts claims on a lock that one exclusive holder or a group of shared holders can take.
 * claimCount holds the free claims; a shared group uses one claim, taken by its first member and
 * returned by its last, with shareCount as the group size. exclusiveClaimers and sharedClaimers
 * count threads waiting in claim or claimt and in claimShared. Each claim needs a matching
 * release, and each claimShared a matching releaseShared.
 */
package com.fentanix.engine.util;

public class Semaphore
{
    private int claimCount;
    private int shareCount = 0;
    private int exclusiveClaimers = 0;
    private int sharedClaimers = 0;

    public Semaphore()
    {
        this.claimCount = 1;
    }

    public Semaphore(int initialClaims)
    {
        this.claimCount = initialClaims;
    }

    public synchronized void claim()
    {
        exclusiveClaimers++;
        // Interrupts are swallowed, so the thread keeps waiting until a claim is free.
        while (claimCount <= 0)
        {
            try
            {
                wait();
            } catch (InterruptedException e)
            {
                // no action
            }
        }
        exclusiveClaimers--;
        --claimCount;
    }

    public boolean claimt(int timeoutInMsecs)
    {
        long t1 = System.currentTimeMillis();
        synchronized (this)
        {
            exclusiveClaimers++;
            while (claimCount <= 0)
            {
                // Find out how much time was consumed by waiting for mutex
                long t2 = System.currentTimeMillis();
                // Example: with a timeout of 100, a wake after 60 ms leaves 40 for the next wait;
                // a timeout of zero or less fails on the first pass.
                if (t2 - t1 >= timeoutInMsecs)
                {
                    // Timeout occurred. Return false.
                    exclusiveClaimers--;
                    return false;
                }
                // Otherwise, apply the waiting time to the timeout via: 
                //  timeoutInMsecs = timeoutInMsecs - (t2-t1)
                timeoutInMsecs -= (t2 - t1);
                t1 = t2;
                try
                {
                    wait(timeoutInMsecs);
                } catch (InterruptedException e)
                {
                    // no action
                }
            }
            --claimCount;
            exclusiveClaimers--;
            return true;
        }
    }

    public synchronized void release()
    {
        ++claimCount;
        // Waiting shared claimers may all proceed at once, so every waiter is woken.
        if (sharedClaimers > 0)
        {
            notifyAll();
        } else
        {
            notify();
        }
    }

    public synchronized boolean isClaimedExclusive()
    {
        return (claimCount <= 0 && shareCount == 0);
    }

    public synchronized void claimShared()
    {
        sharedClaimers++;
        // Blocks while any exclusive claimer waits, even if a share is already held, so exclusive
        // claimers are not starved.
        while (exclusiveClaimers != 0 || (shareCount <= 0 && claimCount <= 0))
        {
            try
            {
                wait();
            } catch (InterruptedException e)
            {
                // no action
            }
        }
        if (shareCount == 0)
        {
            --claimCount;
        }
        ++shareCount;
        sharedClaimers--;
    }

    public synchronized void releaseShared()
    {
        --shareCount;
        if (shareCount == 0)
        {
            ++claimCount;
        }
        if (sharedClaimers > 0)
        {
            notifyAll();
        } else
        {
            notify();
        }
    }

    public int availableClaims()
    {
        return claimCount;
    }
}
