/*
 * Link below a parent Document; Factory.ComponentRelationship.createInstance sets the parent, type
 * and label, and these setters set the child and the rest.
 */
package com.fentanix.api.core;

import com.fentanix.api.constants.VersionBindType;

public interface ComponentRelationship extends RepositoryObject {

    void set_ChildComponent(Document value);

    void set_ComponentSortOrder(Integer value);

    void set_CopyToReservation(Boolean value);

    void set_VersionBindType(VersionBindType value);
}
