/*
 * Write-only accessors for a component relationship. The child document, sort order,
 * copy-to-reservation flag and version bind type are put into the property collection, and the
 * bind type is stored as its integer code.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.VersionBindType;
import com.fentanix.api.core.ComponentRelationship;
import com.fentanix.api.core.Document;

/**
 * Implementation of {@link ComponentRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class ComponentRelationshipImpl extends RepositoryObjectImpl implements ComponentRelationship {

    // ---- property accessors ----

    public void set_ChildComponent(Document value) {
        // The Document object itself is put as the value, passed as given, null included.
        getProperties().putValue(PropertyNames.ChildComponent, value);
    }

    public void set_ComponentSortOrder(Integer value) {
        // The sort order is a boxed Integer and is stored unchanged, null included.
        getProperties().putValue(PropertyNames.ComponentSortOrder, value);
    }

    public void set_CopyToReservation(Boolean value) {
        getProperties().putValue(PropertyNames.CopyToReservation, value);
    }

    public void set_VersionBindType(VersionBindType value) {
        // Converts the enumeration to its integer code before storing; a null enumeration is
        // stored as null instead of being dereferenced.
        getProperties().putValue(PropertyNames.VersionBindType, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
