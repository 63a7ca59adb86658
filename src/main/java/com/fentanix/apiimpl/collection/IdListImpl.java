package com.fentanix.apiimpl.collection;

import com.fentanix.api.collection.IdList;
import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * List of Id values of a list-valued property.
 */
public class IdListImpl extends ListImpl implements IdList {

    private static final long serialVersionUID = 1L;

    /**
     * @param values the values the list starts with (loaded, so not a change), or null
     */
    public IdListImpl(List values) {
        super(null);
        if (values != null)
            for (int i = 0; i < values.size(); i++)
                loadElement(values.get(i));
    }
}
