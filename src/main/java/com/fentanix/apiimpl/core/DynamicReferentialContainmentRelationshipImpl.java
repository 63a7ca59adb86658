/*
 * Adds setters for the containment name, head and tail to a referential containment relationship,
 * writing them into the property collection, and a getter for its last-modified date.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.Folder;

import java.util.Date;

/**
 * Implementation of {@link DynamicReferentialContainmentRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class DynamicReferentialContainmentRelationshipImpl extends ReferentialContainmentRelationshipImpl implements DynamicReferentialContainmentRelationship {

    public void set_ContainmentName(String value) {
        getProperties().putValue(PropertyNames.ContainmentName, value);
    }

    public void set_Head(Document value) {
        // The head accepts only a Document and the tail only a Folder.
        getProperties().putValue(PropertyNames.Head, value);
    }

    public void set_Tail(Folder value) {
        getProperties().putValue(PropertyNames.Tail, value);
    }

    // ---- property accessors ----

    public Date get_DateLastModified() {
        return getProperties().getDateTimeValue(PropertyNames.DateLastModified);
    }
}
