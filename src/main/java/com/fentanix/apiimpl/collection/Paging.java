package com.fentanix.apiimpl.collection;

import com.fentanix.api.core.Connection;

import java.io.Serializable;
import java.util.List;

/**
 * Paging state of a collection returned a page at a time: the continuation that lets the next
 * page be asked for (null after the last page), the page size, and the connection to ask with.
 */
public abstract class Paging implements Serializable {

    private static final long serialVersionUID = 1L;

    private String continuation;
    private Integer pageSize;
    private transient Connection connection;

    public String getContinuation() {
        return continuation;
    }

    public void setContinuation(String continuation) {
        this.continuation = continuation;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = Integer.valueOf(pageSize);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Fetches the page after the current one and moves the continuation on.
     *
     * @return the items of the next page, or null when there is none or this paging cannot
     *         fetch pages itself (its continuation is then only handed back to the caller)
     */
    protected abstract List fetchNextPage();
}
