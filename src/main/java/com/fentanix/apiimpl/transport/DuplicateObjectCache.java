package com.fentanix.apiimpl.transport;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Remembers the objects already written to (or read from) a binary stream, so that an object met
 * a second time can be written as the index of its first occurrence and read back as the same
 * instance. Objects are matched by identity. A disabled cache remembers nothing, so every object
 * is written in full.
 */
public class DuplicateObjectCache
{
    private boolean disabled = false;

    /** The cached objects, in the order they were added; an object's position is its index. */
    private ArrayList<Object> objects = new ArrayList<Object>();

    /** The index of every cached object, by identity. */
    private IdentityHashMap<Object, Integer> indexes = new IdentityHashMap<Object, Integer>();

    public DuplicateObjectCache()
    {
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * Returns the index of the given object, or -1 when it is not cached (always -1 when the
     * cache is disabled).
     */
    public int getIndex(Object obj)
    {
        if (disabled || obj == null)
        {
            return -1;
        }
        Integer index = indexes.get(obj);
        return (index == null) ? -1 : index.intValue();
    }

    /**
     * Caches the given object and returns its index. An object already cached keeps its index.
     * Nothing is cached, and -1 is returned, when the cache is disabled or the object is null.
     */
    public int add(Object obj)
    {
        if (disabled || obj == null)
        {
            return -1;
        }
        Integer index = indexes.get(obj);
        if (index == null)
        {
            index = Integer.valueOf(objects.size());
            objects.add(obj);
            indexes.put(obj, index);
        }
        return index.intValue();
    }

    /**
     * Returns the object cached at the given index.
     *
     * @throws IndexOutOfBoundsException when no object was cached at that index.
     */
    public Object get(int index)
    {
        return objects.get(index);
    }
}
