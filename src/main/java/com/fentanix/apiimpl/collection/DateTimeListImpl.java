package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.DateTimeList;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of DateTime values of a list-valued property.
 */
public class DateTimeListImpl extends ListImpl implements DateTimeList {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public DateTimeListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
