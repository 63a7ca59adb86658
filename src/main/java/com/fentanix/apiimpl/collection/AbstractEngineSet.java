package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.EngineCollection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Base of the sets of objects or rows returned by the engine. It holds the items of the pages
 * fetched so far; iterating past them fetches the next page through the paging, as long as the
 * paging has a continuation.
 */
public abstract class AbstractEngineSet implements EngineCollection {

    private static final long serialVersionUID = 1L;

    private List list;
    private Paging paging = new DefaultPaging();
    private Class containedType;

    protected AbstractEngineSet(List list) {
        this.list = list == null ? new ArrayList() : list;
    }

    /**
     * @param containedType the API interface of the items, or null
     */
    protected AbstractEngineSet(Class containedType, List list) {
        this(list);
        this.containedType = containedType;
    }

    /** @return the API interface of the items, or null when not known */
    public Class getContainedType() {
        return containedType;
    }

    /** Replaces the items fetched so far. */
    public void setList(List list) {
        this.list = list == null ? new ArrayList() : list;
    }

    /** @return the items fetched so far; changes to it change the set */
    public List getList() {
        return list;
    }

    public Paging getPaging() {
        return paging;
    }

    public void setPaging(Paging paging) {
        this.paging = paging;
    }

    public boolean isEmpty() {
        return !iterator().hasNext();
    }

    public Iterator iterator() {
        return new Iterator() {
            private int next = 0;

            public boolean hasNext() {
                while (next >= list.size()) {
                    if (paging == null || paging.getContinuation() == null)
                        return false;
                    List page = paging.fetchNextPage();
                    if (page == null || page.isEmpty())
                        return false;
                    list.addAll(page);
                }
                return true;
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                return list.get(next++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
