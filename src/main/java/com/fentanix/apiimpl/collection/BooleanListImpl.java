package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.BooleanList;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of Boolean values of a list-valued property.
 */
public class BooleanListImpl extends ListImpl implements BooleanList {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public BooleanListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
