package com.fentanix.engine.content.cache;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps a bounded, least-recently-used cache of ElementState per ElementKey, along with registries
 * of element locks and temp file-name locks. All shared maps are guarded by genLock.
 */
final class ElementManager
{
    private static final Logger logger =
        Logger.getLogger(ElementManager.class,
            SubSystem.ContentCache);
    /**
     * Guards elements, activeElems, fileNames, objStoreIdByteArrays and the scratch key.
     * getElementsLock hands it out, so a caller holding it blocks every operation here.
     */
    private final Object genLock = new Object();

    // map of ElementKey to ElementState collection
    private final LinkedHashMap elements = new LinkedHashMap();

    // total number of objects we will cache state info for
    private volatile int maxElemsCached;

    // area name
    private volatile String areaName;

    // Collection of object store Id byte arrays.  Each object store ID byte array
    // is stored once in this collection, and all elements relating to that object
    // store ID will share the same byte array instance.  This will reduce memory
    // usage.  The byte array used as the key and the value should always be the
    // same instance.
    private final HashMap objStoreIdByteArrays = new HashMap();

    // A scratch byte array key instance, to reduce memory usage.
    private final ByteArrayKey scratchByteArrayKey = new ByteArrayKey(null);

    // object that is currently being modified/locked
    private final HashMap activeElems = new HashMap();

    // map of File Names
    // all file names that are in use so that we don't re-use an already open temp file name.
    private final HashMap fileNames = new HashMap();

    /**
     * Looked up lazily by loadPCHCounters and reset to null by configChange, because the counter
     * category depends on areaName.
     */
    private volatile Event pchCacheAttemptCount;
    private volatile Event pchCacheHitCount;
    private volatile Meter pchCacheEntries;

    ElementManager(String areaName, int maxElems)
    {
        this.areaName = areaName;
        maxElemsCached = maxElems;
    }

    /**
     * Returns null when caching is off or the key is absent. When statistics are recorded, every
     * call counts an attempt but only a found entry counts a hit.
     */
    ElementState getElementState(final ElementKey elemKey, boolean recordStatistics)
    {
        ElementStateImpl elemState = null;
        synchronized (genLock)
        {
            // caching off?
            if (maxElemsCached == 0)
                return null;

            // line up the stats now
            if (PCH.isRunning && recordStatistics)
            {
                loadPCHCounters();
                pchCacheAttemptCount.recordEvent();
            }

            // see if the state is there
            if (elements.containsKey(elemKey))
                elemState = (ElementStateImpl)elements.get(elemKey);

            // update the state if there
            if (elemState != null)
            {
                if (PCH.isRunning && recordStatistics)
                    pchCacheHitCount.recordEvent();

                // move element in linked hash map, to order it by how recent we looked it up
                final ElementKey internalKey = elemState.getElementKey();
                elements.remove(internalKey);
                elements.put(internalKey, elemState);
            }
        }

        return elemState;
    }

    /**
     * Always stores a new ElementStateImpl built from the previous one, if any, plus the new
     * information. Returns null when caching is off.
     */
    ElementState refreshElementState(final ElementKey elemKey, final long lastModified,
        final BuddyFile bf)
    {
        ElementStateImpl elemState = null;
        synchronized (genLock)
        {
            // caching off?
            if (maxElemsCached == 0)
                return null;

            // see whether the state is there
            // need a new element state instance, as this object is supposed to be unmodified
            // (no way to modify objects from outside this class)
            final boolean exists = elements.containsKey(elemKey);
            ElementKey internalKey;
            if (exists)
            {
                // remove from current position in linked list for adding back at end
                elemState = (ElementStateImpl)elements.get(elemKey);
                internalKey = elemState.getElementKey();
                elements.remove(internalKey);
            }
            else
            {
                // the key of the passed in instance is what we want but we need to use the
                // object store Id byte array shared among all elements for that object store Id
                internalKey = new ElementKey(
                    getObjectStoreIdBytes(elemKey.getObjectStoreIdBytes()), elemKey.getObjectIdBytes(),
                    elemKey.getSequenceNumber());
            }

            elemState = new ElementStateImpl(internalKey, elemState, lastModified, bf);
            elements.put(internalKey, elemState);

            // prune if a new item was added
            if (!exists)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Adding state to elements collection.  Size=" +
                        elements.size());
                }

                // Only a new entry can raise the size. Replacing an entry keeps the size the same,
                // so no pruning is needed then.
                checkPruneElements();
            }
        }

        return elemState;
    }

    void removeElementState(final ElementKey elemKey)
    {
        removeElementState(elemKey, null);
    }

    /**
     * Returns null if any lock already exists for the key, even one taken by the same thread, so
     * locks are not reentrant. The lock is freed only through ElementLock.release or removeState.
     */
    ElementLock lockElement(final ElementKey elemKey)
    {
        ElementLock lock = null;

        synchronized (genLock)
        {
            if (activeElems.containsKey(elemKey))
                return null;

            lock = new ElementLock(elemKey);
            activeElems.put(elemKey, lock);
        }

        return lock;
    }

    /**
     * Null both when the element is not locked and when the lock holder set no object.
     */
    Object getLockedElementAssociatedObject(final ElementKey elemKey)
    {
        Object associatedObject = null;

        synchronized (genLock)
        {
            final ElementLock lock = (ElementLock)activeElems.get(elemKey);
            if (lock != null)
                associatedObject = lock.getAssociatedObject();
        }

        return associatedObject;
    }

    /**
     * Returns null while the name is in use. The entry stays until FileNameLock.release is called
     * with the same lock instance.
     */
    FileNameLock lockFileName(final String fileName)
    {
        FileNameLock lock = null;

        synchronized (genLock)
        {
            if (fileNames.containsKey(fileName))
                return null;

            lock = new FileNameLock(fileName);
            fileNames.put(fileName, lock);

        }

        return lock;
    }

    Object getElementsLock()
    {
        return genLock;
    }

    // notify of a configuration change - changes the number of elements cached
    void configChange(String areaName, int maxElemsCached)
    {
        synchronized (genLock)
        {
            this.areaName = areaName;
            this.maxElemsCached = maxElemsCached;
            if (maxElemsCached == 0)
                elements.clear();
            else
                // prunes if neccessary
                checkPruneElements();

            pchCacheAttemptCount = null;
            pchCacheHitCount = null;
            pchCacheEntries = null;
        }
    }

    void clear()
    {
        synchronized (genLock)
        {
            elements.clear();

            // With caching off the metrics are left alone.
            if (PCH.isRunning && maxElemsCached != 0)
            {
                // clear the metrics
                loadPCHCounters();
                pchCacheEntries.setValue(elements.size());
            }
        }
    }

    /**
     * Must run under genLock because the scratch key is shared between calls. Entries are only
     * ever added to this map, never removed, so it grows with the number of distinct object store
     * Ids.
     */
    private byte[] getObjectStoreIdBytes(final byte[] bytes)
    {
        // look for existing byte array for the object store Id, using scratch byte array key object
        scratchByteArrayKey.setBytes(bytes);
        byte[] rtnBytes = (byte[])objStoreIdByteArrays.get(scratchByteArrayKey);
        if (rtnBytes == null)
        {
            // doesn't exists.  Add to collection and use in ElementKey instance.
            // use a new key object, since the scratch key is reused
            objStoreIdByteArrays.put(new ByteArrayKey(bytes), bytes);
            // The caller's array becomes the shared instance for this object store Id.
            rtnBytes = bytes;
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Added new obj store ID byte array " + new Id(bytes).toString());
                logger.traceDetail("Obj store ID byte array collection size " +
                    objStoreIdByteArrays.size());
            }
        }
        return rtnBytes;
    }

    /**
     * With a lock, the lock is released and the state removed only if the caller holds the current
     * lock. Without a lock, nothing is removed while any lock exists for the key.
     */
    private void removeElementState(final ElementKey elemKey, final ElementLock elemLock)
    {
        synchronized (genLock)
        {
            if (elemLock != null && !releaseElement(elemKey, elemLock))
                // element isn't locked by calling thread. Don't remove the element state if
                // it's locked by another thread
                return;
            else if (elemLock == null && activeElems.containsKey(elemKey))
            {
                // trying to remove the state without having a specific lock
                // but there is still a lock on it from a different thread.
                // Trying to remove the element state while it is locked will
                // orphan that lock.
                logger.warn("Attempting to remove the element state for a locked element.");
                return;
            }

            if (elements.containsKey(elemKey))
            {
                elements.remove(elemKey);

                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Removed state from elements collection.  Size=" +
                        elements.size());
                }

                if (PCH.isRunning)
                {
                    loadPCHCounters();
                    pchCacheEntries.setValue(elements.size());
                }
            }
        }
    }

    /**
     * Compares lock instances, not contents, so a stale lock left over from an earlier lock on the
     * same key cannot release a newer one.
     */
    private boolean releaseElement(final ElementKey elemKey, final ElementLock elemLock)
    {
        synchronized (genLock)
        {
            final ElementLock actualElemLock = (ElementLock)activeElems.get(elemKey);
            if (actualElemLock != elemLock)
            {
                // element isn't locked by calling thread. Don't remove lock
                logger.warn("Attempting to release an element not locked by the caller.");
                return false;
            }

            activeElems.remove(elemKey);
            return true;
        }
    }

    /**
     * Same identity rule as releaseElement: only the FileNameLock that lockFileName stored can
     * remove the name.
     */
    private void releaseFileName(final String fileName, final FileNameLock lock)
    {
        synchronized (genLock)
        {
            final FileNameLock actualLock = (FileNameLock)fileNames.get(fileName);
            if (actualLock != lock)
            {
                // the file is not locked by the calling thread.  Don't remove the lock
                logger.warn("Attempting to release a file name not locked by the caller.");
                return;
            }

            fileNames.remove(fileName);
        }
    }

    /**
     * Pruning touches only the elements map; entries in activeElems survive. The iterator starts
     * at the least recently used entry. For example, with a limit of 100 and 103 entries, the
     * three oldest are removed.
     */
    private void checkPruneElements()
    {
        // do not put an unlock by a remove in here ... elements may still be locked
        synchronized (genLock)
        {
            // prune the oldest elements if we are over the number to hold
            int size = elements.size();
            if (size > maxElemsCached)
            {
                int dbgPreSize = 0;
                if (logger.isDetailTraceEnabled())
                    dbgPreSize = size;

                // prune the older elements
                final Iterator it = elements.values().iterator();
                for (; size > maxElemsCached; size--)
                {
                    // past the limit - remove from the map
                    it.next();
                    it.remove();
                }

                // trace that we pruned the elements
                if (logger.isDetailTraceEnabled())
                {
                    if (size != dbgPreSize)
                    {
                        logger.traceDetail("Pruned " + (dbgPreSize - size) +
                            " state objects from elements collection.  Size=" + size);
                    }
                }
            }

            if (PCH.isRunning)
            {
                loadPCHCounters();
                // The entry meter is refreshed on every check, whether or not anything was pruned.
                pchCacheEntries.setValue(size);
            }
        }
    }

    /**
     * All three counters are set together, so testing one for null is enough. Every caller holds
     * genLock.
     */
    private void loadPCHCounters()
    {
        if (pchCacheAttemptCount == null)
        {
            final String cat = CacheUtil.getPCHServerCategory(areaName);
            pchCacheAttemptCount = PCH.lookupEventByServerCategory(cat, "In-memory State Cache",
                "Cache Attempt Count");
            pchCacheHitCount = PCH.lookupEventByServerCategory(cat, "In-memory State Cache",
                "Cache Hit Count");
            pchCacheEntries = PCH.lookupMeterByServerCategory(cat, "In-memory State Cache",
                "Cache Entries");
        }
    }

    /**
     * Handle returned by lockElement. Its identity is what release and removeState check. The Ids
     * are built once, at construction.
     */
    final class ElementLock
    {
        private Object associatedObject;
        private ElementKey elemKey;
        private Id objStoreId;
        private Id objId;

        private ElementLock(ElementKey elemKey)
        {
            this.elemKey = elemKey;
            objStoreId = new Id(elemKey.getObjectStoreIdBytes());
            objId = new Id(elemKey.getObjectIdBytes());
        }

        ElementKey getElementKey()
        {
            return elemKey;
        }

        Id getObjectStoreId()
        {
            return objStoreId;
        }

        Id getObjectId()
        {
            return objId;
        }

        int getSequenceNumber()
        {
            return elemKey.getSequenceNumber();
        }

        /**
         * Does nothing except log a warning if this is no longer the current lock for the key.
         */
        void release()
        {
            releaseElement(elemKey, this);
        }

        /**
         * Releases the lock first; the state is dropped only if that release succeeded.
         */
        void removeState()
        {
            removeElementState(elemKey, this);
        }

        void setAssociatedObject(Object associatedObject)
        {
            this.associatedObject = associatedObject;
        }

        Object getAssociatedObject()
        {
            return associatedObject;
        }
    }

    final class FileNameLock
    {
        private String fileName;

        private FileNameLock(String fileName)
        {
            this.fileName = fileName;
        }

        String getFileName()
        {
            return fileName;
        }

        void release()
        {
            releaseFileName(fileName, this);
        }
    }

    /**
     * Has no setters; each refresh produces a new instance.
     */
    private static class ElementStateImpl implements ElementState
    {
        private ElementKey key;
        private long objCreateDateMillis;

        // last time the element was written by a buddy file
        private long lastModified;

        // whether the buddy file is considered valid.
        // if there was no file for the buddy file, this value will be false
        private boolean buddyFileValid;

        private int elementState;

        // whether element creation date and other information is available
        private boolean elemInfoLoaded;

        // Only ElementManager should be creating new instances of this class.
        // oldState - an existing instance to take the initial values from, or null
        // so the initial state is established from scratch.
        // A non-zero lastModified or a buddy file means that the state has updated information.
        private ElementStateImpl(ElementKey key, ElementStateImpl oldState, long lastModified,
            BuddyFile bf)
        {
            if (key == null)
                throw new IllegalStateException();

            this.key = key;

            // set the initial values before looking at the parameters
            if (oldState != null)
            {
                objCreateDateMillis = oldState.objCreateDateMillis;
                this.lastModified = oldState.lastModified;
                buddyFileValid = oldState.buddyFileValid;
                elementState = oldState.elementState;
                elemInfoLoaded = oldState.elemInfoLoaded;
            }

            // With neither a time nor a buddy file, the old values are copied unchanged. Without
            // an old state they stay at their defaults, with information not loaded.
            if (lastModified != 0 || bf != null)
            {
                // keep the most recent modification time
                if (lastModified != 0 && lastModified > this.lastModified)
                    this.lastModified = lastModified;

                if (bf != null)
                {
                    buddyFileValid = bf.isFileValid();
                    // Reset first so that an invalid buddy file leaves a create date and state of
                    // 0 rather than the old values.
                    objCreateDateMillis = 0;
                    elementState = 0;
                    if (buddyFileValid)
                    {
                        objCreateDateMillis = bf.getObjectCreateDateMillis();
                        elementState = bf.getState();
                    }
                }
                // Set even when only a non-zero lastModified was given without a buddy file.
                elemInfoLoaded = true;
            }
        }

        public ElementKey getElementKey()
        {
            return key;
        }

        public long getElementLastModified()
        {
            return lastModified;
        }

        public boolean isBuddyFileValid()
        {
            return buddyFileValid;
        }

        public long getObjectCreateDateMillis()
        {
            return objCreateDateMillis;
        }

        public int getElementState()
        {
            return elementState;
        }

        public boolean isElementInformationLoaded()
        {
            return elemInfoLoaded;
        }
    }

    // Object used as the key into the object store Id byte array collection.  It compares
    // the contents of the byte array, not its instance.  It is used for storing the
    // first instance of the byte array as well as looking for a byte array containing
    // the same bytes.
    private static class ByteArrayKey
    {
        private byte bytes[];
        private int hash;

        private ByteArrayKey(byte bytes[])
        {
            this.bytes = bytes;
            this.hash = 0;
        }

        private void setBytes(byte bytes[])
        {
            this.bytes = bytes;
            this.hash = 0;
        }

        /**
         * Only the scratch key ever has setBytes called, and that resets the cache. A computed
         * hash of 0 is recomputed on every call.
         */
        public int hashCode()
        {
            if (hash == 0)
                hash = ElementKey.hashCode(bytes);
            return hash;
        }

        public boolean equals(Object otherKey)
        {
            if (otherKey == this)
                return true;

            if (otherKey instanceof ByteArrayKey)
            {
                final byte[] key2bytes = ((ByteArrayKey)otherKey).bytes;
                // Compares contents, so two different arrays holding the same bytes match.
                return Arrays.equals(bytes, key2bytes);
            }
            else
                return false;
        }
    }
}
