/*
 * Declares metadata for one class: names, Id, immediate subclass descriptions, property
 * descriptions, a name-property index, and a test of the described class against a string.
 */
package com.fentanix.api.meta;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

public interface ClassDescription extends IndependentObject {

    Boolean describedIsOfClass(String value);

    String get_DisplayName();

    Id get_Id();

    ClassDescriptionSet get_ImmediateSubclassDescriptions();

    String get_Name();

    Integer get_NamePropertyIndex();

    PropertyDescriptionList get_PropertyDescriptions();

    String get_SymbolicName();
}
