package com.fentanix.apiimpl.property;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

/**
 * Stands for the value of an object-valued property that has not been fetched: the property of
 * a parent object, optionally one item of it. Retrieving it asks the server for that property of
 * that parent.
 */
public class UnevaluatedPropertyValue extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private ObjectReference parentReference;
    private String propertyName;
    private Integer index;

    public UnevaluatedPropertyValue(ObjectReference parentReference, String propertyName) {
        this(parentReference, propertyName, null);
    }

    public UnevaluatedPropertyValue(ObjectReference parentReference, String propertyName, Integer index) {
        super(parentReference == null ? null : parentReference.getClassIdentity());
        this.parentReference = parentReference;
        this.propertyName = propertyName;
        this.index = index;
    }

    /** @return the reference of the object whose property this is */
    public ObjectReference getParentReference() {
        return parentReference;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /** @return the index of the item wanted, or null for the whole value */
    public Integer getIndex() {
        return index;
    }

    public String getObjectIdentity() {
        return parentReference == null ? null : parentReference.getObjectIdentity();
    }

    public String getObjectStoreIdentity() {
        return parentReference == null ? null : parentReference.getObjectStoreIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return parentReference instanceof ObjectReferenceBase
            ? ((ObjectReferenceBase) parentReference).getObjectStoreReference() : null;
    }

    /** The value still has to be fetched. */
    public boolean isResolved() {
        return false;
    }

    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        UnevaluatedPropertyValue other = (UnevaluatedPropertyValue) o;
        return (propertyName == null ? other.propertyName == null : propertyName.equalsIgnoreCase(other.propertyName))
            && (index == null ? other.index == null : index.equals(other.index));
    }

    public int hashCode() {
        return super.hashCode() * 31 + (propertyName == null ? 0 : propertyName.toUpperCase().hashCode());
    }
}
