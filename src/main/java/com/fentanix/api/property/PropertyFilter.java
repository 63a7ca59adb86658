/*
 * Collects include and exclude rules in three lists, plus a few filter-wide settings. Callers fill
 * it through the add methods and setters, and readers take copies of the lists as arrays. Each
 * overload with separate arguments wraps them in a FilterElement and delegates to the add method
 * that takes one element. The filter-wide values stay null until something assigns them.
 */
package com.fentanix.api.property;

import com.fentanix.api.constants.FilteredPropertyType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Selects the properties that are fetched with an object, and how deep object-valued properties
 * are followed. Properties are selected by name (include properties) or by type (include types);
 * excluded names are never fetched.
 */
public class PropertyFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in insertion order, and duplicates are not removed, so adding the same element twice
     * stores it twice.
     */
    private final List<FilterElement> includeProperties = new ArrayList<FilterElement>();

    private final List<FilterElement> includeTypes = new ArrayList<FilterElement>();

    /**
     * Each entry is the string exactly as passed to addExcludeProperty; it is not split into
     * single names here.
     */
    private final List<String> excludeProperties = new ArrayList<String>();

    /**
     * Null until setMaxRecursion is called, so the getter returns null rather than a default.
     */
    private Integer maxRecursion;

    private Long maxSize;

    private Boolean levelDependents;

    private Integer pageSize;

    public void addIncludeProperty(FilterElement element) {
        includeProperties.add(element);
    }

    public void addIncludeProperty(int maxRecursion, Long maxSize, Boolean levelDependents, String value,
            Integer pageSize) {
        // Boxes the int depth with Integer.valueOf; the other arguments pass through unchanged,
        // nulls included.
        addIncludeProperty(new FilterElement(Integer.valueOf(maxRecursion), maxSize, levelDependents, value, pageSize));
    }

    public void addIncludeType(FilterElement element) {
        includeTypes.add(element);
    }

    public void addIncludeType(int maxRecursion, Long maxSize, Boolean levelDependents, FilteredPropertyType type,
            Integer pageSize) {
        addIncludeType(new FilterElement(Integer.valueOf(maxRecursion), maxSize, levelDependents, type, pageSize));
    }

    /**
     * Excludes the named properties; value holds one or more names separated by spaces.
     */
    public void addExcludeProperty(String value) {
        excludeProperties.add(value);
    }

    public FilterElement[] getIncludeProperties() {
        // Builds a new array sized to the list, so changing it leaves the filter as it was; an
        // empty list gives a zero-length array, not null.
        return includeProperties.toArray(new FilterElement[includeProperties.size()]);
    }

    public FilterElement[] getIncludeTypes() {
        return includeTypes.toArray(new FilterElement[includeTypes.size()]);
    }

    public String[] getExcludeProperties() {
        return excludeProperties.toArray(new String[excludeProperties.size()]);
    }

    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    public void setMaxRecursion(int maxRecursion) {
        // Stored boxed; once set, getMaxRecursion returns this value instead of null, zero
        // included.
        this.maxRecursion = Integer.valueOf(maxRecursion);
    }

    public Long getMaxSize() {
        return maxSize;
    }

    public Boolean getLevelDependents() {
        return levelDependents;
    }

    public void setLevelDependents(Boolean levelDependents) {
        this.levelDependents = levelDependents;
    }

    public Integer getPageSize() {
        return pageSize;
    }
}
