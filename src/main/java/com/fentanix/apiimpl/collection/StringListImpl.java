package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.StringList;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of String values of a list-valued property.
 */
public class StringListImpl extends ListImpl implements StringList {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public StringListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
