package com.fentanix.apiimpl.core;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.security.ActiveSecurity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base of all engine objects. An object knows its class (and the static superclasses its
 * implementation class stands for), its reference and id, the connection it was made on, the
 * actions pending on it and its property collection. Values the engine keeps on an object
 * without exposing them as properties (internal members) travel with it in a map.
 */
public class EngineObjectImpl implements EngineObject, Cloneable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String[] superClasses;
    private ObjectReferenceBase objectReference;
    private Id objectId;
    private transient ConnectionImpl connection;
    private PropertiesImpl properties = new PropertiesImpl();
    private List pendingActions = new ArrayList();
    private HashMap internalMembers = new HashMap();
    private Integer updateSequenceNumber;
    private Integer internalAccessAllowed;
    private int recursionLevel;
    private boolean changePreprocessing;
    /** Security in force on the object, set by the server while it works on the object. */
    private transient ActiveSecurity activeSecurity;

    public EngineObjectImpl() {
    }

    // ---- identity ----------------------------------------------------------------------------

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /** @return the names of the superclasses up to the one the implementation class stands for */
    public String[] getSuperClasses() {
        return superClasses;
    }

    public void setSuperClasses(String[] superClasses) {
        this.superClasses = superClasses;
    }

    public ObjectReferenceBase getObjectReference() {
        return objectReference;
    }

    public void setObjectReference(ObjectReferenceBase objectReference) {
        this.objectReference = objectReference;
    }

    /** @return the id of the object, or null for an object that has none (yet) */
    public Id getObjectId() {
        return objectId;
    }

    /** Sets the object's id; the reference keeps the id it has. */
    public void setObjectId(Id objectId) {
        this.objectId = objectId;
    }

    /** @return the reference of the object store holding the object, or null */
    public GlobalIdentity getObjectStoreReference() {
        return objectReference == null ? null : objectReference.getObjectStoreReference();
    }

    /**
     * @return the object store holding the object (not fetched), or null
     */
    public ObjectStoreImpl getObjectStore() {
        GlobalIdentity os = getObjectStoreReference();
        return os == null ? null : (ObjectStoreImpl) ObjectFactory.getInstance(os, null, connection);
    }

    public ConnectionImpl getConnection() {
        return connection;
    }

    public void setConnection(ConnectionImpl connection) {
        this.connection = connection;
    }

    public ClassDescription get_ClassDescription() {
        return (ClassDescription) getPropertiesImpl().getEngineObjectValue("ClassDescription");
    }

    // ---- properties --------------------------------------------------------------------------

    public PropertiesImpl getProperties() {
        return properties;
    }

    public PropertiesImpl getPropertiesImpl() {
        return properties;
    }

    public void setProperties(PropertiesImpl properties) {
        this.properties = properties == null ? new PropertiesImpl() : properties;
    }

    /** Marks all properties changed, or clean. */
    public void setDirty(Boolean dirty) {
        properties.setDirty(dirty.booleanValue());
    }

    /** @return the property, or null if it is not in the collection */
    public Property getProperty(String propertyName) {
        return properties.find(propertyName);
    }

    /** @return the property if it holds a value (loaded, as a reference or unevaluated), else null */
    public Property getPropertyWithValueSet(String propertyName) {
        Property p = properties.find(propertyName);
        return hasValue(p) ? p : null;
    }

    /** @return the property if it was changed, else null */
    public Property getDirtyProperty(String propertyName) {
        Property p = properties.find(propertyName);
        return p != null && p.isDirty() ? p : null;
    }

    /** @return the property if it was changed and holds a value, else null */
    public Property getDirtyPropertyWithValueSet(String propertyName) {
        Property p = getDirtyProperty(propertyName);
        return hasValue(p) ? p : null;
    }

    private static boolean hasValue(Property p) {
        if (p == null)
            return false;
        if (p instanceof PropertyImpl) {
            PropertyState state = ((PropertyImpl) p).getState();
            return state == PropertyState.VALUE || state == PropertyState.REFERENCE || state == PropertyState.UNEVALUATED;
        }
        return p.getObjectValue() != null;
    }

    public Property getProperty(Id propertyId) {
        return getProperty(PropertiesImpl.nameOf(propertyId));
    }

    public Property getPropertyWithValueSet(Id propertyId) {
        return getPropertyWithValueSet(PropertiesImpl.nameOf(propertyId));
    }

    public Property getDirtyProperty(Id propertyId) {
        return getDirtyProperty(PropertiesImpl.nameOf(propertyId));
    }

    public Property getDirtyPropertyWithValueSet(Id propertyId) {
        return getDirtyPropertyWithValueSet(PropertiesImpl.nameOf(propertyId));
    }

    /** @return a collection of the changed properties (the same property objects) */
    public PropertiesImpl getModifiedProperties() {
        PropertiesImpl modified = new PropertiesImpl();
        for (Iterator it = properties.iterator(); it.hasNext();) {
            Property p = (Property) it.next();
            if (p.isDirty())
                modified.put(p);
        }
        return modified;
    }

    /**
     * @return the boolean value of the property; false when it is absent or has no value
     */
    public boolean getBooleanPropVal(String propertyName) {
        Property p = properties.find(propertyName);
        if (p == null)
            return false;
        Boolean b = p.getBooleanValue();
        return b != null && b.booleanValue();
    }

    // ---- pending actions ---------------------------------------------------------------------

    public void addPendingAction(PendingAction action) {
        pendingActions.add(action);
    }

    /** Adds the actions in order; null adds nothing. */
    public void addPendingActions(PendingAction[] actions) {
        if (actions == null)
            return;
        for (int i = 0; i < actions.length; i++)
            pendingActions.add(actions[i]);
    }

    public void clearPendingActions() {
        pendingActions.clear();
    }

    public PendingAction[] getPendingActions() {
        return (PendingAction[]) pendingActions.toArray(new PendingAction[pendingActions.size()]);
    }

    /** @return the first pending action of the class, or null */
    public PendingAction getPendingAction(Class actionClass) {
        for (int i = 0; i < pendingActions.size(); i++)
            if (actionClass.isInstance(pendingActions.get(i)))
                return (PendingAction) pendingActions.get(i);
        return null;
    }

    /**
     * @return whether the object is still to be created: it has a Create action pending, or it is
     *         a dependent object that was not stored yet (it has no id)
     */
    public boolean isNew() {
        if (getPendingAction(Create.class) != null)
            return true;
        return !(this instanceof IndependentObjectImpl) && objectId == null;
    }

    /** @return whether the object is a reservation (a version checked out for change) */
    public boolean isReservation() {
        Property p = properties.find("VersionStatus");
        if (p == null || p.getObjectValue() == null)
            return false;
        Integer status = p.getInteger32Value();
        return status != null && status.intValue() == VersionStatus.RESERVATION.getValue();
    }

    // ---- state kept by the server ------------------------------------------------------------

    public HashMap getInternalMembers() {
        return internalMembers;
    }

    public void setInternalMembers(HashMap internalMembers) {
        this.internalMembers = internalMembers == null ? new HashMap() : internalMembers;
    }

    /** Reads an internal value (kept under "internal-" and its name). */
    protected Object getInternal(String name) {
        return internalMembers.get("internal-" + name);
    }

    /** Sets an internal value; null removes it. */
    protected void setInternal(String name, Object value) {
        if (value == null)
            internalMembers.remove("internal-" + name);
        else
            internalMembers.put("internal-" + name, value);
    }

    public Integer getUpdateSequenceNumber() {
        return updateSequenceNumber;
    }

    public void setUpdateSequenceNumber(Integer updateSequenceNumber) {
        this.updateSequenceNumber = updateSequenceNumber;
    }

    /** @return the access the caller was granted on the object, as an access mask, or null */
    public Integer getInternalAccessAllowed() {
        return internalAccessAllowed;
    }

    public void setInternalAccessAllowed(Integer accessAllowed) {
        this.internalAccessAllowed = accessAllowed;
    }

    public int getRecursionLevel() {
        return recursionLevel;
    }

    public void setRecursionLevel(int recursionLevel) {
        this.recursionLevel = recursionLevel;
    }

    /** @return whether a change preprocessor is working on the object */
    public boolean isChangePreprocessing() {
        return changePreprocessing;
    }

    public void setIsChangePreprocessing(boolean changePreprocessing) {
        this.changePreprocessing = changePreprocessing;
    }

    public ActiveSecurity getActiveSecurity() {
        return activeSecurity;
    }

    public void setActiveSecurity(ActiveSecurity activeSecurity) {
        this.activeSecurity = activeSecurity;
    }

    /** @return whether the object's security comes from a security proxy */
    public boolean hasProxy() {
        return activeSecurity != null && activeSecurity.hasProxy();
    }

    // ---- copying -----------------------------------------------------------------------------

    /**
     * Copies the object: its properties (each property copied), pending actions and internal
     * members get their own collections.
     */
    public Object clone() {
        try {
            EngineObjectImpl eo = (EngineObjectImpl) super.clone();
            eo.properties = new PropertiesImpl();
            for (Iterator it = properties.iterator(); it.hasNext();)
                eo.properties.put((Property) ((PropertyImpl) it.next()).clone());
            eo.pendingActions = new ArrayList(pendingActions);
            eo.internalMembers = (HashMap) internalMembers.clone();
            return eo;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Copies the object.
     *
     * @param deep whether the dependent objects in list properties are copied too (else the
     *            copy's lists hold the same items)
     * @param newObjectId the id the copy gets, or null to keep the id
     */
    public Object clone(boolean deep, Id newObjectId) {
        EngineObjectImpl eo = (EngineObjectImpl) clone();
        if (newObjectId != null)
            eo.objectId = newObjectId;
        if (deep) {
            for (Iterator it = eo.properties.iterator(); it.hasNext();) {
                Object v = ((PropertyImpl) it.next()).getInstanceValue();
                if (v instanceof ListImpl) {
                    ListImpl list = (ListImpl) v;
                    for (int i = 0; i < list.size(); i++)
                        if (list.get(i) instanceof EngineObjectImpl)
                            list.set(i, ((EngineObjectImpl) list.get(i)).clone(true, null));
                    list.setDirty(false);
                }
            }
        }
        return eo;
    }

    public String toString() {
        return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "[" + className + ", "
            + (objectId != null ? objectId.toString() : String.valueOf(objectReference)) + "]";
    }
}
