package com.fentanix.apiimpl.query;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchTemplateParameters;

import java.io.Serializable;

/**
 * A repository search defined by a stored search object: the reference of that object, the class
 * to search when the stored search leaves it open, the search template values that override the
 * stored ones, and the filter of the properties to return.
 */
public class RepositoryStoredSearch implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ObjectReference searchObject;
    private String fromClass;
    private SearchTemplateParameters templateData;
    private PropertyFilter propertyFilter;

    public RepositoryStoredSearch(ObjectReference searchObject, String fromClass,
            SearchTemplateParameters templateData, PropertyFilter propertyFilter)
    {
        this.searchObject = searchObject;
        this.fromClass = fromClass;
        this.templateData = templateData;
        this.propertyFilter = propertyFilter;
    }

    public ObjectReference getSearchObject()
    {
        return searchObject;
    }

    public String getFromClass()
    {
        return fromClass;
    }

    public SearchTemplateParameters getTemplateData()
    {
        return templateData;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }
}
