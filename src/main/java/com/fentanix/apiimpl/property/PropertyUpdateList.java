package com.fentanix.apiimpl.property;

import com.fentanix.apiimpl.core.ListImpl;

import java.util.List;

/**
 * Property carrying updates to a stored list of dependent objects instead of a whole list.
 */
public class PropertyUpdateList extends PropertyImpl {

    private static final long serialVersionUID = 1L;

    /**
     * @param updates the updates ({@link com.fentanix.apiimpl.core.ListUpdate} items), usually
     *            a {@link ListImpl.ListUpdates} that also gives the mode they apply in
     */
    public PropertyUpdateList(String propertyName, List updates, byte propertyAccess) {
        super(propertyName, updates, propertyAccess);
        this.dirty = true;
    }

    public List getUpdateListValue() {
        return (List) value;
    }

    public List getUpdateListValueWithImplicitMoves() {
        return (List) value;
    }
}
