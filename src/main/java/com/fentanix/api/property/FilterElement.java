package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;

import java.io.Serializable;

/**
 * One entry of a property filter: the properties it selects (property names, or a property type)
 * and how they are fetched. A null setting means that the filter's own setting applies.
 */
public class FilterElement implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Integer maxRecursion;

    private final Long maxSize;

    private final Boolean levelDependents;

    private final String value;

    private final Integer pageSize;

    /**
     * Selects properties by name; value holds one or more property names separated by spaces, or
     * "*" for all properties.
     */
    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, String value,
            Integer pageSize) {
        this.maxRecursion = maxRecursion;
        this.maxSize = maxSize;
        this.levelDependents = levelDependents;
        this.value = value;
        this.pageSize = pageSize;
    }

    /**
     * Selects properties by type; getValue() returns the type name.
     */
    public FilterElement(Integer maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type,
            Integer pageSize) {
        this(maxRecursion, maxSize, levelDependents, type == null ? null : type.toString(), pageSize);
    }

    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    /**
     * Returns the largest content size, in bytes, that is fetched with the properties.
     */
    public Long getMaxSize() {
        return maxSize;
    }

    /**
     * Tells whether dependent objects count as a level of recursion.
     */
    public Boolean getLevelDependents() {
        return levelDependents;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the page size of the collections among the selected properties.
     */
    public Integer getPageSize() {
        return pageSize;
    }
}
