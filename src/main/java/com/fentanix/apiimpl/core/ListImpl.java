package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.apiimpl.constants.ListMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Base of the list values of properties. Besides its items, a list remembers the items it was
 * loaded with, so the changes made to it since can be derived as list updates; a list sent by a
 * caller may instead carry the updates explicitly.
 */
public class ListImpl extends ArrayList implements EngineCollection {

    private static final long serialVersionUID = 1L;

    /**
     * Updates to a stored list, with the mode they are applied in: on top of the stored items
     * (UPDATE) or in place of them (REPLACE).
     */
    public static class ListUpdates extends ArrayList {

        private static final long serialVersionUID = 1L;

        private ListMode listMode;
        private int numDeletes;

        public ListUpdates(List updates, ListMode listMode) {
            super(updates == null ? new ArrayList() : updates);
            this.listMode = listMode;
            for (int i = 0; i < size(); i++)
                if (((ListUpdate) get(i)).getAction() == 2)
                    numDeletes++;
        }

        public ListMode getListMode() {
            return listMode;
        }

        public int getNumDeletes() {
            return numDeletes;
        }

        public void setNumDeletes(int numDeletes) {
            this.numDeletes = numDeletes;
        }
    }

    private Class containedType;
    /** The items as loaded, or as they were when the list was last marked clean. */
    private ArrayList original = new ArrayList();
    /** Items that count as deleted from the original even if they are in the list again. */
    private List deletedValues;
    private ListUpdates listUpdates;
    private ListMode listMode = ListMode.UPDATE;
    private boolean dirty;

    /**
     * @param containedType the class of the items (an API interface), or null
     */
    public ListImpl(Class containedType) {
        this.containedType = containedType;
    }

    /**
     * A list made from an original list by applying changes: it holds the new items, and derives
     * its updates from the original items and the items counted as deleted.
     */
    protected ListImpl(Class containedType, List originalItems, Collection newItems, List deletedValues) {
        super(newItems == null ? new ArrayList() : newItems);
        this.containedType = containedType;
        if (originalItems != null)
            this.original = new ArrayList(originalItems);
        this.deletedValues = deletedValues;
        this.dirty = true;
    }

    public Class getContainedType() {
        return containedType;
    }

    /** Adds an item as loaded from the store, which is not a change. */
    public void loadElement(Object item) {
        super.add(item);
        original.add(item);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Marks the list changed, or clean; a clean list takes its current items as its original
     * ones and forgets its updates.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            original = new ArrayList(this);
            deletedValues = null;
            listUpdates = null;
        }
    }

    public ListMode getListMode() {
        return listMode;
    }

    public void setListMode(ListMode listMode) {
        this.listMode = listMode;
    }

    /** @return the updates the list carries explicitly, or null */
    public ListUpdates getListUpdates() {
        return listUpdates;
    }

    public void setListUpdates(ListUpdates listUpdates) {
        this.listUpdates = listUpdates;
    }

    /**
     * Derives the updates that turn the original items into the current ones, matching items by
     * identity: a delete for each original item that is gone (or counted as deleted), an insert
     * for each item that is new (or counted as deleted and back), a move for each item at another
     * position, and an update for each item left in place with changed properties.
     *
     * @return the updates, in UPDATE mode
     */
    public ListUpdates getListUpdatesWithImplicitMoves() {
        Map deleted = new IdentityHashMap();
        if (deletedValues != null)
            for (int i = 0; i < deletedValues.size(); i++)
                deleted.put(deletedValues.get(i), Boolean.TRUE);
        Map current = new IdentityHashMap();
        for (int j = 0; j < size(); j++)
            current.put(get(j), Boolean.TRUE);
        Map originalIndex = new IdentityHashMap();
        ArrayList updates = new ArrayList();
        for (int i = 0; i < original.size(); i++) {
            Object o = original.get(i);
            if (o == null)
                continue;
            if (!originalIndex.containsKey(o))
                originalIndex.put(o, Integer.valueOf(i));
            if (deleted.containsKey(o) || !current.containsKey(o))
                updates.add(new ListUpdate(2, asObject(o), i, -1));
        }
        for (int j = 0; j < size(); j++) {
            Object n = get(j);
            Integer i = (Integer) originalIndex.get(n);
            if (i == null || deleted.containsKey(n))
                updates.add(new ListUpdate(0, asObject(n), -1, j));
            else if (i.intValue() != j)
                updates.add(new ListUpdate(1, asObject(n), i.intValue(), j));
            else if (n instanceof EngineObjectImpl && ((EngineObjectImpl) n).getPropertiesImpl().isDirty())
                updates.add(new ListUpdate(3, (EngineObjectImpl) n, j, j));
        }
        return new ListUpdates(updates, ListMode.UPDATE);
    }

    private static EngineObjectImpl asObject(Object o) {
        return o instanceof EngineObjectImpl ? (EngineObjectImpl) o : null;
    }

    public boolean add(Object o) {
        dirty = true;
        return super.add(o);
    }

    public void add(int index, Object o) {
        dirty = true;
        super.add(index, o);
    }

    public boolean addAll(Collection c) {
        dirty = true;
        return super.addAll(c);
    }

    public boolean addAll(int index, Collection c) {
        dirty = true;
        return super.addAll(index, c);
    }

    public boolean removeAll(Collection c) {
        dirty = true;
        return super.removeAll(c);
    }

    public boolean retainAll(Collection c) {
        dirty = true;
        return super.retainAll(c);
    }

    public boolean removeIf(Predicate filter) {
        dirty = true;
        return super.removeIf(filter);
    }

    public Object set(int index, Object o) {
        dirty = true;
        return super.set(index, o);
    }

    public Object remove(int index) {
        dirty = true;
        return super.remove(index);
    }

    public boolean remove(Object o) {
        dirty = true;
        return super.remove(o);
    }

    public void clear() {
        dirty = true;
        super.clear();
    }

    /** Copies the list and its tracking state; the items are shared. */
    public Object clone() {
        ListImpl l = (ListImpl) super.clone();
        l.original = new ArrayList(original);
        if (deletedValues != null)
            l.deletedValues = new ArrayList(deletedValues);
        return l;
    }
}
