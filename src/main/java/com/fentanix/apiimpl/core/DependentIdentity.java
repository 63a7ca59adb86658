package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;

/**
 * Reference to a dependent object: the item at an index of a list property of a parent object.
 * A dependent object that is not yet in a list has neither parent nor index.
 */
public class DependentIdentity extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private ObjectReference parentReference;
    private String propertyName;
    private Integer index;

    public DependentIdentity(String classIdentity) {
        super(classIdentity);
    }

    public DependentIdentity(String classIdentity, ObjectReference parentReference, String propertyName,
            Integer index) {
        super(classIdentity);
        this.parentReference = parentReference;
        this.propertyName = propertyName;
        this.index = index;
    }

    public ObjectReference getParentReference() {
        return parentReference;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = Integer.valueOf(index);
    }

    /** A dependent object has no identity of its own. */
    public String getObjectIdentity() {
        return null;
    }

    public String getObjectStoreIdentity() {
        return parentReference == null ? null : parentReference.getObjectStoreIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return parentReference instanceof ObjectReferenceBase
            ? ((ObjectReferenceBase) parentReference).getObjectStoreReference() : null;
    }

    public boolean equals(Object o) {
        if (!super.equals(o))
            return false;
        DependentIdentity other = (DependentIdentity) o;
        return eq(propertyName, other.propertyName)
            && (index == null ? other.index == null : index.equals(other.index))
            && (parentReference == null ? other.parentReference == null : parentReference.equals(other.parentReference));
    }

    public int hashCode() {
        return super.hashCode() * 31 + hash(propertyName) + (index == null ? 0 : index.intValue());
    }
}
