/*
 * Carries the parameters of one directory search for principals: where and what to match, how
 * results are sorted, which kinds are returned and which properties each carries. The constructor
 * sets the values once, without checks or defaults, and they are only read back afterwards, as no
 * setters exist.
 */
package com.fentanix.apiimpl.query;

import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.property.PropertyFilter;

import java.io.Serializable;

/**
 * A search of the directory for users, groups or both: the realm searched, the pattern, how the
 * pattern is matched and against which attribute, the sort order, what kinds of principal are
 * wanted, and the filter of the properties to return.
 */
public class PrincipalSearch implements Serializable
{
    /**
     * Changing this value makes previously serialized searches fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String searchRealm;
    private String searchPattern;
    private PrincipalSearchType searchType;
    private PrincipalSearchAttribute searchAttribute;
    private PrincipalSearchSortType searchSortType;
    /**
     * Boxed Boolean, so null can be stored alongside true and false; this class neither replaces
     * nor interprets null.
     */
    private Boolean includeUsers;
    private Boolean includeGroups;
    /**
     * Only the reference is kept; the filter object is not copied, so the caller and this search
     * share it.
     */
    private PropertyFilter propertyFilter;

    public PrincipalSearch(String searchRealm, String searchPattern, PrincipalSearchType searchType,
            PrincipalSearchAttribute searchAttribute, PrincipalSearchSortType searchSortType, Boolean includeUsers,
            Boolean includeGroups, PropertyFilter propertyFilter)
    {
        this.searchRealm = searchRealm;
        this.searchPattern = searchPattern;
        this.searchType = searchType;
        this.searchAttribute = searchAttribute;
        this.searchSortType = searchSortType;
        this.includeUsers = includeUsers;
        this.includeGroups = includeGroups;
        this.propertyFilter = propertyFilter;
    }

    public String getSearchRealm()
    {
        return searchRealm;
    }

    public String getSearchPattern()
    {
        return searchPattern;
    }

    public PrincipalSearchType getSearchType()
    {
        return searchType;
    }

    public PrincipalSearchAttribute getSearchAttribute()
    {
        return searchAttribute;
    }

    public PrincipalSearchSortType getSearchSortType()
    {
        return searchSortType;
    }

    public Boolean getIncludeUsers()
    {
        return includeUsers;
    }

    public Boolean getIncludeGroups()
    {
        return includeGroups;
    }

    public PropertyFilter getPropertyFilter()
    {
        return propertyFilter;
    }
}
