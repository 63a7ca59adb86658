package com.fentanix.apiimpl.collection;

import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.RequestBroker;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.apiimpl.transport.SearchResponse;

import java.util.List;

/**
 * Paging of a collection a search returned. Once it knows the search and the request broker
 * that ran it, it fetches the next page by running the search again from the continuation;
 * otherwise the continuation is only handed back to the caller, who asks for the next page with
 * a new request.
 */
public class DefaultPaging extends Paging {

    private static final long serialVersionUID = 1L;

    private SearchRequest searchRequest;
    private transient RequestBroker broker;
    private ClientCallContext clientCallContext;

    /**
     * Lets the set of the response fetch its following pages through the broker that ran the
     * search.
     *
     * @param clientCallContext the context the search was called with, or null for a call within
     *            the server call in progress
     */
    public static void continueThrough(SearchResponse response, RequestBroker broker,
            ClientCallContext clientCallContext, SearchRequest request) {
        AbstractEngineSet set = response == null ? null : response.getEngineSet();
        if (set != null && set.getPaging() instanceof DefaultPaging) {
            DefaultPaging paging = (DefaultPaging) set.getPaging();
            paging.searchRequest = request;
            paging.broker = broker;
            paging.clientCallContext = clientCallContext;
        }
    }

    protected List fetchNextPage() {
        if (searchRequest == null || broker == null || getContinuation() == null)
            return null;
        SearchRequest next = new SearchRequest(searchRequest.getSearch(), searchRequest.getSearchScope(),
            searchRequest.getSearchMode(), searchRequest.getMaxElements(), searchRequest.getContinueable(),
            getContinuation());
        SearchResponse response = clientCallContext == null ? broker.executeSearch(next)
            : broker.executeSearch(clientCallContext, next);
        AbstractEngineSet page = response.getEngineSet();
        setContinuation(page == null || page.getPaging() == null ? null : page.getPaging().getContinuation());
        return page == null ? null : page.getList();
    }
}
