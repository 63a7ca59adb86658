package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.MergeMode;

/**
 * A search scope over several object stores: each component is searched and the results are
 * merged. The merge mode says whether the class metadata of the stores is intersected or united.
 */
public class MergedScope extends SearchScope
{
    private static final long serialVersionUID = 1L;

    private SearchScope[] componentScope;
    private MergeMode mergeMode;

    public MergedScope(SearchScope[] componentScope, MergeMode mergeMode)
    {
        this.componentScope = componentScope;
        this.mergeMode = mergeMode;
    }

    public SearchScope[] getComponentScope()
    {
        return componentScope;
    }

    public MergeMode getMergeMode()
    {
        return mergeMode;
    }
}
