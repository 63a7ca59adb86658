/*
 * Holds a choice's Id and its nested choice values, along with three request flags (WantsName,
 * WantsDisplayName, WantsDisplayNames) kept as internal values rather than properties. Each flag
 * getter returns false when its internal value is unset, so an unset flag and a false flag read
 * alike. Each setter stores a boxed Boolean under the same key its getter reads.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.collection.ChoiceList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link Choice}: its properties are read and written through the object's
 * property collection.
 */
public class ChoiceImpl extends DependentObjectImpl implements Choice {

    public boolean getWantsDisplayName() {
        Boolean v = (Boolean) getInternal("WantsDisplayName");
        return v != null && v.booleanValue();
    }

    public boolean getWantsDisplayNames() {
        Boolean v = (Boolean) getInternal("WantsDisplayNames");
        return v != null && v.booleanValue();
    }

    public boolean getWantsName() {
        Boolean v = (Boolean) getInternal("WantsName");
        return v != null && v.booleanValue();
    }

    public ChoiceList get_ChoiceValues() {
        return (ChoiceList) getProperties().getDependentObjectListValue(PropertyNames.ChoiceValues);
    }

    public Id get_Id() {
        return getProperties().getIdValue(PropertyNames.Id);
    }

    /**
     * The key has to match the string used in getWantsDisplayName exactly, or the getter would
     * keep reading an unset, false value.
     */
    public void setWantsDisplayName(boolean value) {
        setInternal("WantsDisplayName", Boolean.valueOf(value));
    }

    public void setWantsDisplayNames(boolean value) {
        setInternal("WantsDisplayNames", Boolean.valueOf(value));
    }

    public void setWantsName(boolean value) {
        setInternal("WantsName", Boolean.valueOf(value));
    }
}
