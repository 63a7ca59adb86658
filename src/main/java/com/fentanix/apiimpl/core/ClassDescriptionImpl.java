/*
 * Answers whether a class description matches a named class or one of its ancestors, and exposes
 * the description's properties as typed getters over the property collection. describedIsOfClass
 * climbs from this description through each SuperclassDescription value, fetching missing names on
 * the way; the getters each read one property.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ClassDescription}: its properties are read and written through the object's
 * property collection.
 */
public class ClassDescriptionImpl extends IndependentObjectImpl implements ClassDescription {

    /**
     * @return whether the described class is the named class or one of its subclasses
     */
    public Boolean describedIsOfClass(String className) {
        // The walk starts at this description and is typed as EngineObjectImpl because superclass
        // values come back as engine objects.
        EngineObjectImpl cd = this;
        // The loop ends when a description has no SuperclassDescription, which yields FALSE. For
        // example, asking for "Document" on a description named "Invoice" whose superclass is
        // named "Document" fails on the first pass and returns TRUE on the second.
        while (cd != null) {
            // a description known by its reference alone (e.g. an event's source object's) is fetched
            if (cd.getProperty(PropertyNames.SymbolicName) == null && cd instanceof IndependentObjectImpl)
                ((IndependentObjectImpl) cd).fetchProperties(new String[] { PropertyNames.SymbolicName,
                    PropertyNames.Id, PropertyNames.SuperclassDescription });
            // Read after the fetch so a freshly fetched symbolic name is seen. The comparison
            // ignores case, and a null className throws NullPointerException once a name is
            // present.
            Property name = cd.getProperty(PropertyNames.SymbolicName);
            if (name != null && className.equalsIgnoreCase(name.getStringValue()))
                return Boolean.TRUE;
            Property id = cd.getProperty(PropertyNames.Id);
            // The class can also be named by the string form of its Id, again compared without
            // regard to case.
            if (id != null && id.getIdValue() != null && className.equalsIgnoreCase(id.getIdValue().toString()))
                return Boolean.TRUE;
            Property sup = cd.getProperty(PropertyNames.SuperclassDescription);
            // A superclass value that is not an EngineObjectImpl throws ClassCastException here.
            cd = sup == null ? null : (EngineObjectImpl) sup.getEngineObjectValue();
        }
        return Boolean.FALSE;
    }

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Id get_Id() {
        return getProperties().getIdValue(PropertyNames.Id);
    }

    public ClassDescriptionSet get_ImmediateSubclassDescriptions() {
        return (ClassDescriptionSet) getProperties().getIndependentObjectSetValue(PropertyNames.ImmediateSubclassDescriptions);
    }

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }

    public Integer get_NamePropertyIndex() {
        return getProperties().getInteger32Value(PropertyNames.NamePropertyIndex);
    }

    public PropertyDescriptionList get_PropertyDescriptions() {
        return (PropertyDescriptionList) getProperties().getDependentObjectListValue(PropertyNames.PropertyDescriptions);
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
