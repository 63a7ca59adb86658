package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.Integer32List;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of Integer32 values of a list-valued property.
 */
public class Integer32ListImpl extends ListImpl implements Integer32List {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public Integer32ListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
