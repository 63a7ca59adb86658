/*
 * Exposes an object store: it finds objects held in the store and reads the store's own
 * properties. Lookups by id build a repository identity from the store's reference and the id,
 * then fetch through the store's connection. Lookups by path or name first make an unfetched
 * object through the object factory and then fetch by that object's reference. installAddOn only
 * queues an InstallAddOn action on the store, so nothing is sent until the store is saved.
 * Property getters read the property collection, cast object values to their interface types and
 * map stored integers to enumeration constants.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.InstallAddOn;
import com.fentanix.api.admin.AddOn;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.AddOnInstallationRecordList;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.CmAuditDispositionPolicySet;
import com.fentanix.api.collection.IndexAreaSet;
import com.fentanix.api.collection.PropertyTemplateSet;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.AuditLevel;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link ObjectStore}: its properties are read and written through the object's
 * property collection.
 */
public class ObjectStoreImpl extends RepositoryImpl implements ObjectStore {

    /** Fetches an object of this store by class and id. */
    public IndependentObject fetchObject(String classIdentity, Id objectId, PropertyFilter filter) {
        // The store's own reference is cast to GlobalIdentity and scopes the new identity, so the
        // id is looked up inside this store; the filter chooses which properties are returned.
        return (IndependentObject) IndependentObjectImpl.fetchObject(
            new RepositoryIdentity(classIdentity, (GlobalIdentity) getObjectReference(), objectId), filter, getConnection());
    }

    /**
     * @return an object of this store (not fetched), named by id, path or name
     */
    public IndependentObject getObject(String classIdentity, String objectIdentity) {
        // asIdOrNull picks the branch: an id string gives an instance keyed by Id, while anything
        // else, such as a path like /Reports, is passed on as a path or name; no fetch happens
        // here.
        Id id = Id.asIdOrNull(objectIdentity);
        return (IndependentObject) (id != null ? ObjectFactory.getInstance(this, classIdentity, null, id)
            : ObjectFactory.getInstance(this, classIdentity, null, objectIdentity));
    }

    public AddOnInstallationRecordList get_AddOnInstallationRecords() {
        return (AddOnInstallationRecordList) getProperties().getDependentObjectListValue(PropertyNames.AddOnInstallationRecords);
    }

    public CmAuditDispositionPolicySet get_AuditDispositionPolicies() {
        return (CmAuditDispositionPolicySet) getProperties().getIndependentObjectSetValue(PropertyNames.AuditDispositionPolicies);
    }

    public AuditLevel get_AuditLevel() {
        // The level is stored as a 32-bit integer; an unset value gives null rather than an
        // enumeration constant.
        Integer v = getProperties().getInteger32Value(PropertyNames.AuditLevel);
        return v == null ? null : AuditLevel.getInstanceFromInt(v.intValue());
    }

    public IndexAreaSet get_IndexAreas() {
        return (IndexAreaSet) getProperties().getObjectValue(PropertyNames.IndexAreas);
    }

    public PropertyTemplateSet get_PropertyTemplates() {
        return (PropertyTemplateSet) getProperties().getIndependentObjectSetValue(PropertyNames.PropertyTemplates);
    }

    /** Installs the add-on in this object store when it is saved. */
    public void installAddOn(AddOn addOn) {
        // Only queues the action; addOn must not be null, and its id is passed as a string under
        // the AddOnId key.
        InstallAddOn action = new InstallAddOn();
        action.putValue("AddOnId", addOn.get_Id().toString());
        addPendingAction(action);
    }

    /** Fetches an object of this store by class and id, path or name. */
    public IndependentObject fetchObject(String classIdentity, String objectIdentity, PropertyFilter filter) {
        // An id takes the direct route through the Id overload, which skips building an
        // intermediate object.
        Id id = Id.asIdOrNull(objectIdentity);
        if (id != null)
            return fetchObject(classIdentity, id, filter);
        // For a path or name, getObject makes a local object whose reference carries that path or
        // name, and the fetch resolves that reference; the cast relies on the factory returning
        // EngineObjectImpl instances.
        EngineObjectImpl eo = (EngineObjectImpl) getObject(classIdentity, objectIdentity);
        return (IndependentObject) IndependentObjectImpl.fetchObject(eo.getObjectReference(), filter, getConnection());
    }

    // ---- property accessors ----

    public Integer get_AdvancedStorageDeletionDelay() {
        return getProperties().getInteger32Value(PropertyNames.AdvancedStorageDeletionDelay);
    }

    public ClassDescriptionSet get_ClassDescriptions() {
        return (ClassDescriptionSet) getProperties().getIndependentObjectSetValue(PropertyNames.ClassDescriptions);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Domain get_Domain() {
        return (Domain) getProperties().getEngineObjectValue(PropertyNames.Domain);
    }

    public Id get_ObjectStoreId() {
        return getProperties().getIdValue(PropertyNames.ObjectStoreId);
    }

    public AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.Permissions);
    }

    public Folder get_RootFolder() {
        return (Folder) getProperties().getEngineObjectValue(PropertyNames.RootFolder);
    }

    public StorageAreaSet get_StorageAreas() {
        return (StorageAreaSet) getProperties().getIndependentObjectSetValue(PropertyNames.StorageAreas);
    }

    public String get_SymbolicName() {
        return getProperties().getStringValue(PropertyNames.SymbolicName);
    }
}
