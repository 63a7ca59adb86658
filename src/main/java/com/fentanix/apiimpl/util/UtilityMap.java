package com.fentanix.apiimpl.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map whose entries are {@link Entry} objects, kept in insertion order. A value that knows its
 * own key, a {@link SelfKeyedMember}, is its own entry and is added with
 * {@link #putMember(SelfKeyedMember)}; other values are added with {@link #put(Object, Object)}.
 * {@link #iterator()} returns the entries. Subclasses may compare keys in their own way through
 * {@link #normalizeKey(Object)}.
 */
public class UtilityMap implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** An entry of the map: a key and a value. */
    public abstract static class Entry implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public abstract Object getKey();

        public abstract Object getValue();
    }

    /** A value that is its own entry, with the key it returns from getMembershipKey. */
    public abstract static class SelfKeyedMember extends Entry
    {
        private static final long serialVersionUID = 1L;

        /** Returns the key of this member in a map. */
        public abstract Object getMembershipKey();

        public Object getKey()
        {
            return getMembershipKey();
        }

        /** A member is its own value. */
        public Object getValue()
        {
            return this;
        }
    }

    /** The entry of a value added with a key. */
    private static class KeyedValue extends Entry
    {
        private static final long serialVersionUID = 1L;

        private final Object key;
        private final Object value;

        KeyedValue(Object key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        public Object getKey()
        {
            return key;
        }

        public Object getValue()
        {
            return value;
        }
    }

    private final LinkedHashMap<Object, Entry> entries;

    public UtilityMap()
    {
        entries = new LinkedHashMap<Object, Entry>();
    }

    /**
     * @param initialCapacity the number of entries to make room for
     */
    public UtilityMap(int initialCapacity)
    {
        entries = new LinkedHashMap<Object, Entry>(Math.max(16, initialCapacity * 4 / 3 + 1));
    }

    /** Returns the form of a key under which it is stored; the key itself here. */
    protected Object normalizeKey(Object key)
    {
        return key;
    }

    /**
     * Adds a value under a key, replacing the entry of that key.
     * @return the value replaced, or null
     */
    public Object put(Object key, Object value)
    {
        Entry old = entries.put(normalizeKey(key), new KeyedValue(key, value));
        return (old == null) ? null : old.getValue();
    }

    /**
     * Adds a member under its membership key, replacing the entry of that key.
     * @return the value replaced, or null
     */
    public Object putMember(SelfKeyedMember member)
    {
        Entry old = entries.put(normalizeKey(member.getMembershipKey()), member);
        return (old == null) ? null : old.getValue();
    }

    /** Returns the value of a key, or null. */
    public Object get(Object key)
    {
        Entry e = entries.get(normalizeKey(key));
        return (e == null) ? null : e.getValue();
    }

    public boolean containsKey(Object key)
    {
        return entries.containsKey(normalizeKey(key));
    }

    /**
     * Removes the entry of a key.
     * @return the value removed, or null
     */
    public Object remove(Object key)
    {
        Entry e = entries.remove(normalizeKey(key));
        return (e == null) ? null : e.getValue();
    }

    public void clear()
    {
        entries.clear();
    }

    public int size()
    {
        return entries.size();
    }

    /** Returns the entries, in insertion order; the iterator works on a copy. */
    public Iterator iterator()
    {
        return new ArrayList<Entry>(entries.values()).iterator();
    }
}
