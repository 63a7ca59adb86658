package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.Float64List;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of Float64 values of a list-valued property.
 */
public class Float64ListImpl extends ListImpl implements Float64List {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public Float64ListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
