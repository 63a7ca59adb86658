package com.fentanix.apiimpl.query;

import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertiesImpl;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The values of a repository row. Unlike the properties of an object they are kept by position,
 * in select list order, since two selected columns may have the same name (d.Id and f.Id); a
 * lookup by name finds the first. A row of a merged-scope search also carries the object ids of
 * the sort columns that are not selected, so that the rows of several stores can be merged.
 */
public class RepositoryRowProperties extends PropertiesImpl
{
    private static final long serialVersionUID = 1L;

    private final ArrayList<Property> row = new ArrayList<Property>();
    private Id[] objectIds = null;

    /** Puts the property at the given position of the row, replacing the one there. */
    public void put(int index, Property property)
    {
        while (row.size() <= index)
        {
            row.add(null);
        }
        row.set(index, property);
    }

    /** Replaces the first property of the same name, or adds the property at the end of the row. */
    public void put(Property property)
    {
        int i = indexOf(property.getPropertyName());
        if (i >= 0)
        {
            row.set(i, property);
        }
        else
        {
            row.add(property);
        }
    }

    public Property find(String propertyName)
    {
        int i = indexOf(propertyName);
        return (i < 0) ? null : row.get(i);
    }

    public boolean isPropertyPresent(String propertyName)
    {
        return indexOf(propertyName) >= 0;
    }

    public void removeFromCache(String propertyName)
    {
        int i = indexOf(propertyName);
        if (i >= 0)
        {
            row.remove(i);
        }
    }

    public void clear()
    {
        row.clear();
    }

    public int size()
    {
        return row.size();
    }

    public Iterator iterator()
    {
        return row.iterator();
    }

    public Property[] toArray()
    {
        return row.toArray(new Property[row.size()]);
    }

    public Id[] getObjectIds()
    {
        return objectIds;
    }

    public void setObjectIds(Id[] objectIds)
    {
        this.objectIds = objectIds;
    }

    private int indexOf(String propertyName)
    {
        for (int i = 0; i < row.size(); i++)
        {
            Property p = row.get(i);
            if (p != null && p.getPropertyName().equalsIgnoreCase(propertyName))
            {
                return i;
            }
        }
        return -1;
    }
}
