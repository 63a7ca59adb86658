package com.fentanix.engine.unified;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.BaseLogger;
import com.fentanix.apiimpl.util.SubSystem;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A {@code ConcurrentHashMap} of nonces that prunes entries which have aged out
 * or exceed the configured maximum capacity.
 */
public class NonceCache extends ConcurrentHashMap
{
    /**
     * put casts keys to Id and values to Long epoch-millisecond timestamps; other types fail those
     * casts.
     */
    private static final BaseLogger logger = BaseLogger.getBaseLogger(NonceCache.class, SubSystem.Security);
    private long timeToLiveMillisecs;
    /**
     * 0 means no maximum; only the three-argument constructor sets a limit.
     */
    private int maxCapacity = 0;
    /**
     * Holds entries in insertion order, which pruning treats as oldest first. Only keys new to the
     * map are queued.
     */
    private ConcurrentLinkedQueue ageQueue = new ConcurrentLinkedQueue<NonceEntry>();
    private AtomicBoolean isPruningLocked = new AtomicBoolean(false);
    
    private static class NonceEntry
    {
        Id id;
        long timestamp;
        
        NonceEntry(Id ID, long timestamp)
        {
            this.id = ID;
            this.timestamp = timestamp;
        }
    }

    protected NonceCache()
    {
    }
    
    /**
     * Constructor
     * @param initialCapacity
     * @param timeToLiveSeconds
     */
    public NonceCache(int initialCapacity, long timeToLiveSeconds)
    {
        super(initialCapacity);
        if (logger.isInfoEnabled())
        {
            logger.info("NonceCache initialized: initial capacity = " + Integer.toString(initialCapacity)
                + ", max capacity = not limited"
                + ", time to live (seconds) = " + Long.toString(timeToLiveSeconds));
        }
        // Example: 300 seconds gives 300000 ms.
        this.timeToLiveMillisecs = timeToLiveSeconds * 1000;
    }
    
    /**
     * Constructor
     * @param initialCapacity
     * @param maxCapacity
     * @param timeToLiveSeconds
     */
    public NonceCache(int initialCapacity, int maxCapacity, long timeToLiveSeconds)
    {
        super(initialCapacity);
        if (logger.isInfoEnabled())
        {
            logger.info("NonceCache initialized: initial capacity = " + Integer.toString(initialCapacity)
                + ", max capacity = " + Integer.toString(maxCapacity)  
                + ", time to live (seconds) = " + Long.toString(timeToLiveSeconds));
        }
        this.timeToLiveMillisecs = timeToLiveSeconds * 1000;
        this.maxCapacity = maxCapacity;
    }

    /**
     * Adds the nonce and records it in an age queue; the queue is drained, oldest first,
     * to discard entries that have aged out and to bring the cache back to the configured
     * maximum size.
     */
    @Override
    public Object put(Object key, Object val)
    {
        Object ret = super.put(key, val);

        // Replacing an existing key returns the old value, leaving the queue unchanged and
        // skipping pruning.
        if (ret != null)
            return ret;

        // put a new, single-entry, then prune if we can...
        ageQueue.add(new NonceEntry((Id)key, (Long)val));

        boolean isTracing = logger.isDetailTraceEnabled();
        long expireTs = System.currentTimeMillis() - timeToLiveMillisecs;
        // Only one thread prunes at a time. Others skip rather than wait, so the map may briefly
        // hold expired or excess entries.
        if (isPruningLocked.compareAndSet(false, true))
        {
            try
            {
                // try to prune oldest and (if there is a max capacity) over-capacity Nonces if no other thread is doing that
                NonceEntry e = (NonceEntry)ageQueue.peek();
                boolean isAtCapacity = (maxCapacity > 0 && super.size() > maxCapacity);
                boolean isNoPruningYet = true;

                // && binds before ||, so the loop runs while the head entry has expired or while
                // the map is over capacity.
                while (e != null && e.timestamp < expireTs || isAtCapacity)
                {
                    if (isNoPruningYet && isTracing) logger.traceDetail("Nonce " + (Id)key + " added to cache but pruning required: current cache size=" + super.size());
                        
                    super.remove(e.id);
                    ageQueue.poll();
                    isNoPruningYet = false;
                    if (isAtCapacity)
                    {
                        if (isTracing) logger.traceDetail("Nonce pruned from cache (max capacity exceeded): " + e.id);
                        // The capacity check is repeated after each removal.
                        isAtCapacity = super.size() > maxCapacity;
                    }
                    else
                    {
                        if (isTracing) logger.traceDetail("Nonce pruned from cache (aged out): " + e.id);
                    }
                    e = (NonceEntry)ageQueue.peek();
                }
                if (isNoPruningYet && isTracing) logger.traceDetail("Nonce " + (Id)key + " added to cache and no pruning required: current cache size=" + super.size());
            }
            finally
            {
                isPruningLocked.set(false);
            }
        }
        else  if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Nonce " + (Id)key + " added but skipped pruning as it was busy: current cache size=" + super.size());
        }

        return null;
    }
}
