package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import java.util.Locale;

/**
 * Base of the engine's object references. A reference names the class of the object it
 * designates (by symbolic name or id string) and, in the subclasses, the object itself and the
 * object store holding it. References are value objects: two references of the same kind that
 * name the same class, object and store are equal, so they serve as map keys.
 */
public abstract class ObjectReferenceBase implements ObjectReference {

    private static final long serialVersionUID = 1L;

    /** Symbolic name or id string of the class of the referenced object. */
    protected String classIdentity;

    protected ObjectReferenceBase(String classIdentity) {
        this.classIdentity = classIdentity;
    }

    public String getClassIdentity() {
        return classIdentity;
    }

    public void setClassIdentity(String classIdentity) {
        this.classIdentity = classIdentity;
    }

    /**
     * @return the id or name of the referenced object, or null when the reference does not name
     *         one
     */
    public abstract String getObjectIdentity();

    /**
     * @return the id or name of the object store of the referenced object, or null when the
     *         object does not live in an object store
     */
    public abstract String getObjectStoreIdentity();

    /**
     * @return the id of the referenced object, or null when the reference names the object in
     *         another way (by name or path) or not at all
     */
    public Id getObjectId() {
        return Id.asIdOrNull(getObjectIdentity());
    }

    /**
     * @return the reference to the object store holding the referenced object, or null
     */
    public GlobalIdentity getObjectStoreReference() {
        return null;
    }

    /** @return whether this reference designates an object store */
    public boolean isObjectStoreReference() {
        return isObjectStoreClassIdentity(classIdentity);
    }

    /** @return whether the class identity (name or id) is the ObjectStore class */
    public static boolean isObjectStoreClassIdentity(String classIdentity) {
        return "ObjectStore".equalsIgnoreCase(classIdentity)
            || Constants.Class_ObjectStore.toString().equalsIgnoreCase(classIdentity);
    }

    /**
     * @return whether the reference names its object by id, so the object can be found without
     *         a lookup by name or path
     */
    public boolean isResolved() {
        return getObjectId() != null;
    }

    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (o == null || o.getClass() != getClass())
            return false;
        ObjectReferenceBase other = (ObjectReferenceBase) o;
        return eq(classIdentity, other.classIdentity)
            && eq(getObjectIdentity(), other.getObjectIdentity())
            && eq(getObjectStoreIdentity(), other.getObjectStoreIdentity());
    }

    public int hashCode() {
        int h = getClass().hashCode();
        h = h * 31 + hash(classIdentity);
        h = h * 31 + hash(getObjectIdentity());
        h = h * 31 + hash(getObjectStoreIdentity());
        return h;
    }

    public String toString() {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "[class=" + classIdentity
            + ", object=" + getObjectIdentity() + ", objectStore=" + getObjectStoreIdentity() + "]";
    }

    /** Compares identities; ids and names compare without regard to case. */
    static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    static int hash(String s) {
        return s == null ? 0 : s.toUpperCase(Locale.ROOT).hashCode();
    }
}
