/*
 * Holds the rows a repository search returned, starting with no initial content and with the
 * caller's connection set on its paging.
 */
package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.core.Connection;

/**
 * The rows a repository search returned.
 */
public class RepositoryRowCollectionImpl extends AbstractEngineSet implements RepositoryRowSet {

    private static final long serialVersionUID = 1L;

    public RepositoryRowCollectionImpl(Connection connection) {
        super(null);
        // Paging keeps the connection transient, so it is not serialized and must be set again
        // after deserialization.
        getPaging().setConnection(connection);
    }
}
