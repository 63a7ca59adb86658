package com.fentanix.apiimpl.transport;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.apiimpl.collection.AbstractEngineSet;
import com.fentanix.apiimpl.collection.RepositoryRowCollectionImpl;

import java.io.Serializable;

/**
 * One page of search results: a set of objects, or a collection of rows.
 */
public class SearchResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private IndependentObjectSet independentObjectSet;
    private RepositoryRowCollectionImpl repositoryRowSet;

    public SearchResponse()
    {
    }

    public AbstractEngineSet getIndependentObjectSet()
    {
        return (AbstractEngineSet)independentObjectSet;
    }

    public void setIndependentObjectSet(IndependentObjectSet independentObjectSet)
    {
        this.independentObjectSet = independentObjectSet;
    }

    public RepositoryRowCollectionImpl getRepositoryRowSet()
    {
        return repositoryRowSet;
    }

    public void setRepositoryRowSet(RepositoryRowCollectionImpl repositoryRowSet)
    {
        this.repositoryRowSet = repositoryRowSet;
    }

    /**
     * Returns the results, whichever form they take: the object set when there is one, else the
     * row collection.
     */
    public AbstractEngineSet getEngineSet()
    {
        if (independentObjectSet != null)
        {
            return (AbstractEngineSet)independentObjectSet;
        }
        return repositoryRowSet;
    }
}
