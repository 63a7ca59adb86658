package com.fentanix.apiimpl.query;

import java.io.Serializable;

/**
 * Where a search runs: one object store ({@link ObjectStoreScope}) or several whose results are
 * merged ({@link MergedScope}). It travels with a search request to the server.
 */
public abstract class SearchScope implements Serializable
{
    private static final long serialVersionUID = 1L;
}
