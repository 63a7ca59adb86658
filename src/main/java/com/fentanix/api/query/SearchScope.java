package com.fentanix.api.query;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.Paging;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.SearchRequest;

import java.util.List;

/**
 * Runs repository searches over an object store. A search returns either the objects found or
 * rows of property values; when continuable is true the results come a page at a time and
 * iterating past a page fetches the next one.
 */
public class SearchScope {

    private final ObjectStore objectStore;

    public SearchScope(ObjectStore objectStore) {
        this.objectStore = objectStore;
    }

    /**
     * Returns the objects the statement selects.
     *
     * @param pageSize the number of objects a page holds, or null for the server's default
     * @param filter the properties fetched with the objects, or null for the server's default
     * @param continuable true to fetch the results a page at a time; null or false for all at once
     */
    public IndependentObjectSet fetchObjects(SearchSQL sql, Integer pageSize, PropertyFilter filter,
            Boolean continuable) {
        return (IndependentObjectSet) search(SearchMode.OBJECTS, sql, pageSize, filter, continuable);
    }

    /**
     * Returns the rows of the property values the statement selects; see fetchObjects.
     */
    public RepositoryRowSet fetchRows(SearchSQL sql, Integer pageSize, PropertyFilter filter, Boolean continuable) {
        return (RepositoryRowSet) search(SearchMode.ROWS, sql, pageSize, filter, continuable);
    }

    private AbstractEngineSet search(SearchMode mode, SearchSQL sql, Integer pageSize, PropertyFilter filter,
            Boolean continuable) {
        ConnectionImpl connection = (ConnectionImpl) objectStore.getConnection();
        RepositorySearch search = new RepositorySearch(sql.toString(), filter);
        ObjectStoreScope scope = new ObjectStoreScope((GlobalIdentity) objectStore.getObjectReference());
        AbstractEngineSet set = connection.executeSearch(
            new SearchRequest(search, scope, mode, pageSize, continuable, null)).getEngineSet();
        if (Boolean.TRUE.equals(continuable)) {
            SearchPaging paging = new SearchPaging(search, scope, mode);
            paging.setConnection(connection);
            if (pageSize != null) {
                paging.setPageSize(pageSize.intValue());
            }
            paging.setContinuation(set.getPaging() == null ? null : set.getPaging().getContinuation());
            set.setPaging(paging);
        }
        return set;
    }

    /**
     * Fetches the following pages of a continuable search by running it again from the
     * continuation of the page before.
     */
    private static class SearchPaging extends Paging {

        private static final long serialVersionUID = 1L;

        private final RepositorySearch search;

        private final ObjectStoreScope scope;

        private final SearchMode mode;

        SearchPaging(RepositorySearch search, ObjectStoreScope scope, SearchMode mode) {
            this.search = search;
            this.scope = scope;
            this.mode = mode;
        }

        protected List fetchNextPage() {
            if (getContinuation() == null || getConnection() == null) {
                return null;
            }
            AbstractEngineSet page = ((ConnectionImpl) getConnection()).executeSearch(
                new SearchRequest(search, scope, mode, getPageSize(), Boolean.TRUE, getContinuation())).getEngineSet();
            setContinuation(page.getPaging() == null ? null : page.getPaging().getContinuation());
            return page.getList();
        }
    }
}
