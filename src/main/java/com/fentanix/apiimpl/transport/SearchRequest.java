package com.fentanix.apiimpl.transport;

import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.query.SearchScope;

import java.io.Serializable;
import java.util.List;

/**
 * A search: a repository search (ad hoc or stored) over a search scope, or a principal search,
 * with its paging settings.
 */
public class SearchRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private Serializable search;
    private SearchScope searchScope;
    private SearchMode searchMode;
    private Integer maxElements;
    private Boolean continueable;
    private String continueFrom;

    /**
     * @param search The search to run.
     * @param searchScope The object stores a repository search runs over, or <code>null</code>.
     * @param searchMode Whether objects or rows are returned.
     * @param maxElements The page size, or <code>null</code> for the server's default.
     * @param continueable True when the results are returned page by page.
     * @param continueFrom The continuation of the previous page, or <code>null</code> for the first.
     */
    public SearchRequest(Serializable search, SearchScope searchScope, SearchMode searchMode,
            Integer maxElements, Boolean continueable, String continueFrom)
    {
        this.search = search;
        this.searchScope = searchScope;
        this.searchMode = searchMode;
        this.maxElements = maxElements;
        this.continueable = continueable;
        this.continueFrom = continueFrom;
    }

    public Serializable getSearch()
    {
        return search;
    }

    public SearchScope getSearchScope()
    {
        return searchScope;
    }

    public SearchMode getSearchMode()
    {
        return searchMode;
    }

    public Integer getMaxElements()
    {
        return maxElements;
    }

    public Boolean getContinueable()
    {
        return continueable;
    }

    public String getContinueFrom()
    {
        return continueFrom;
    }

    /** {@inheritDoc} */
    public void getObjectStoreReferences(List refs)
    {
        addScopeReferences(searchScope, refs);
    }
}
