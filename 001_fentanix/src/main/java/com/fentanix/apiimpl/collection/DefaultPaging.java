package com.fentanix.apiimpl.collection;

import java.util.List;

/**
 * Paging of a collection whose continuation is only handed back to the caller, who asks for the
 * next page with a new request.
 */
public class DefaultPaging extends Paging {

    private static final long serialVersionUID = 1L;

    protected List fetchNextPage() {
        return null;
    }
}
