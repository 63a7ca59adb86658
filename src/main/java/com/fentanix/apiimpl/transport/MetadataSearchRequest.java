package com.fentanix.apiimpl.transport;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.query.SearchScope;

import java.util.List;

/**
 * A request for the class descriptions of a search scope: the named classes, or every searchable
 * class when no names are given.
 */
public class MetadataSearchRequest extends Request
{
    private static final long serialVersionUID = 1L;

    private SearchScope searchScope;
    private String[] classNames;
    private PropertyFilter propertyFilter;

    /**
     * @param searchScope The object stores whose classes are described.
     * @param classNames The classes to describe, or <code>null</code> for all searchable classes.
     * @param propertyFilter The properties to return, or <code>null</code>.
     */
    public MetadataSearchRequest(SearchScope searchScope, String[] classNames, PropertyFilter propertyFilter)
    {
        this.searchScope = searchScope;
        this.classNames = classNames;
        this.propertyFilter = propertyFilter;
    }

    public SearchScope getSearchScope()
    {
        return searchScope;
    }

    public String[] getClassNames()
    {
        return classNames;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }

    /** {@inheritDoc} */
    public void getObjectStoreReferences(List refs)
    {
        addScopeReferences(searchScope, refs);
    }
}
