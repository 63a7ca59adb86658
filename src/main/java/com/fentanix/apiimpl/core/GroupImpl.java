/*
 * Reads a group's names, its id and its Groups set from the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.GroupSet;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link Group}: its properties are read and written through the object's
 * property collection.
 */
public class GroupImpl extends SecurityPrincipalImpl implements Group {

    // ---- property accessors ----

    public String get_DistinguishedName() {
        return getProperties().getStringValue(PropertyNames.DistinguishedName);
    }

    public GroupSet get_Groups() {
        // Groups is read as an independent object set and cast to GroupSet.
        return (GroupSet) getProperties().getIndependentObjectSetValue(PropertyNames.Groups);
    }

    /**
     * Id is read here as a String, not through getIdValue as in ExternalParticipantImpl, so
     * callers get the text form.
     */
    public String get_Id() {
        return getProperties().getStringValue(PropertyNames.Id);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public String get_ShortName() {
        return getProperties().getStringValue(PropertyNames.ShortName);
    }
}
